// Stand-in for the maker's shared library: exports rows to a packed file (gzip + base64 JSON) and offers it for download.
package kd.epm.epbs.common.export;

import com.alibaba.fastjson.JSONArray;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Out;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;

public final class ExportDynamicUtil {

    private ExportDynamicUtil() {
    }

    /** Writes every row (data, then refs; ignored keys left out) with its "$entityname" and records the download. */
    public static void export(ExportDynamicParamVo vo) {
        JSONArray rows = new JSONArray();
        add(rows, vo.getData(), vo);
        add(rows, vo.getRefs(), vo);
        try {
            Path file = Files.createDirectories(folder()).resolve(vo.getFileName());
            Files.write(file, GZIPUtils.zipAndBase64(JSONUtils.toJson(rows)).getBytes(StandardCharsets.UTF_8));
            Out.line("download", file.getFileName());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The folder the packed files are written to. */
    public static Path folder() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "epbs-export");
    }

    private static void add(JSONArray rows, DynamicObject[] objects, ExportDynamicParamVo vo) {
        if (objects == null) {
            return;
        }
        for (DynamicObject row : objects) {
            if (vo.getIgnorePks() == null || !vo.getIgnorePks().contains(String.valueOf(row.getPkValue()))) {
                Map<String, Object> map = toMap(row);
                map.put("$entityname", row.getDataEntityType().getName());
                rows.add(map);
            }
        }
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> list = new ArrayList<>();
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    list.add(toMap(e));
                }
                v = list;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v != null && !(v instanceof Number || v instanceof Boolean || v instanceof Date)) {
                v = v.toString();
            }
            map.put(p.getName(), v);
        }
        return map;
    }
}
