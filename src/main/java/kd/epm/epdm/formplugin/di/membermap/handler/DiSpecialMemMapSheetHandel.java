/*
 * Lays out a mapping spreadsheet with target-system member columns, optional calculation-operator
 * and weight columns, then source-system member columns, and checks the filled rows before save.
 * buildSheet queues every layout call on a batch invoker and sends them together at the end. Rows
 * 0 and 1 become a locked, frozen header, and the method records where source columns start and
 * how many columns there are in all. checkBeforeSave scans the data rows from row 2 on, reading
 * cells through the targetSignColIndex and srcSignColIndex maps.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.common.spread.domain.Cell;
import kd.epm.epdm.common.spread.domain.view.js.SpreadProperties;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;
import kd.epm.epdm.formplugin.spread.SpreadEasyInvoker;

public class DiSpecialMemMapSheetHandel extends DiAbstractMemMapSheetHandel{


	public DiSpecialMemMapSheetHandel(IDIMemberMappingPlugin plugin) {
		super(plugin);
	}

	@Override
	protected void buildSheet() {
		MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        // Batch mode holds each call below until startToInvoke sends them all at once.
        invoker.setBatch(true);
        // 构造页签
        int col = 0;
        // Row 0 carries one merged group caption. Each target node takes two columns, code then
        // name, so the span is twice the node count. For example, two target nodes give columns 0
        // to 3 under this caption.
        invoker.setSpan(0, 0, 1, vo.getTargetPro().size() * 2);
        invoker.updataValue(0, 0, ResManager.loadKDString("目标系统","DiSpecialMemMapSheetHandel_1","epm-epml-formplugin",new Object[0]));
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码","DiSpecialMemMapSheetHandel_2","epm-epml-formplugin",new Object[0]), node.getName()));
            // Only the code column gets an entitysign tag built from the node; the name column
            // beside it gets none.
            getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
            invoker.setColumnsWidth(col, 100);
            col++;
            invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称","DiSpecialMemMapSheetHandel_3","epm-epml-formplugin",new Object[0]), node.getName()));
            invoker.setColumnsWidth(col, 150);
            col++;
        }
        // With two target nodes and this option on, the operator lands in column 4 and the weight
        // in column 5, so source columns start at 6.
        if (showComputeOprt()) {
            //增加运算符
            invoker.updataValue(1, col, ResManager.loadKDString("计算关系","DiSpecialMemMapSheetHandel_4","epm-epml-formplugin",new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
            // The operator column's cells below the header are set up as selector cells.
            invoker.setF7TypeCell(2,col,maxrow,1,0,1);
            col++;
            invoker.updataValue(1, col, ResManager.loadKDString("权重","DiSpecialMemMapSheetHandel_5","epm-epml-formplugin",new Object[0]));
            getSheet().getCell(1, col).setUserObject("entitysign", "weight");
            col++;
        }
        // Records where source columns begin, before col moves on.
        cacheFirstSrcCol(col);
        invoker.setSpan(0, col, 1, vo.getSourcePro().size()*2);
        invoker.updataValue(0, col, ResManager.loadKDString("源系统","DiSpecialMemMapSheetHandel_6","epm-epml-formplugin",new Object[0]));
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            invoker.updataValue(1, col,String.format(ResManager.loadKDString("%1$s成员编码","DiSpecialMemMapSheetHandel_2","epm-epml-formplugin",new Object[0]), node.getName()));
            getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
            invoker.setColumnsWidth(col, 100);
            col++;
            invoker.updataValue(1, col,String.format(ResManager.loadKDString("%1$s成员名称","DiSpecialMemMapSheetHandel_3","epm-epml-formplugin",new Object[0]), node.getName()));
            invoker.setColumnsWidth(col, 150);
            col++;
        }
        //冻结表头
        invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
        //表头不允许填写，设置背景色
        invoker.setStyle(0,0,2,col,this.getStyleMap(true));
        invoker.lockCell(0,0,2,col);
        Map<String, Object> styleMap = new HashMap<>();
        // The @ format makes every built column text-formatted, from the header down to maxrow.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, 0, this.maxrow,col , styleMap);

        invoker.startToInvoke();
        // realcol keeps the total column count. With two target nodes, the operator columns and
        // one source node it is 8.
        realcol = col;
	}

	@Override
	protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
		// Holds one key per checked row, built from its source cells, so rows whose source members
		// repeat are caught.
		Set<String> srcRowMember = new HashSet<>(16);
		StringBuilder sb = new StringBuilder();
		// Rows 0 and 1 are the header, so data starts at row 2. Error messages add one to give the
		// row number the user sees.
		for(int row = 2;row < getSheet().getMaxRowCount();row++){
            if(isAllNone(row)){
                continue;
            }
            // 目标成员为空
            boolean targetAllNull = true;
			// One filled target cell is enough, so the loop stops at the first one.
			for (Integer col : targetSignColIndex.values()){
				Cell cell = getSheet().getCell(row,col);
				if (!cellIsNull(cell)){
					targetAllNull = false;
					break;
				}
			}
			if(targetAllNull){
				throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。","DiSpecialMemMapSheetHandel_7","epm-epml-formplugin",new Object[0]),row+1));
			}
			// 校验源成员
			sb.setLength(0);
			boolean srcAllNull = true;
			// This loop cannot stop early, because every source cell must go into the key. A null
			// cell value is appended as the text null, so each cell still holds its place between
			// the separators.
			for (Integer col : srcSignColIndex.values()){
				Cell cell = getSheet().getCell(row,col);
				if (!cellIsNull(cell)){
					srcAllNull = false;
				}
				sb.append((Object) cell.getValue()).append("|");
			}
			if(srcAllNull) {
				throw new KDBizException(String.format(ResManager.loadKDString("请填写第%1$d行源成员。","DiSpecialMemMapSheetHandel_8","epm-epml-formplugin",new Object[0]), row + 1));
			}
			String temp = sb.toString();
			// Two rows with the same source values give the same key, since the same column map is
			// read for every row; the later of the two is rejected.
			if(srcRowMember.contains(temp)){
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行源成员设置重复。","DiGroupMemMapSheetHandel_10","epm-epml-formplugin",new Object[0]),row+1));
			}
			srcRowMember.add(temp);
        }
	}

    @Override
    protected void fillData(Map<String, Integer> maxOrderMap) {
    }

	@Override
	protected boolean showLevel(){
    	return false;
	}

	@Override
	protected boolean showOrder(){
		return false;
	}

}
