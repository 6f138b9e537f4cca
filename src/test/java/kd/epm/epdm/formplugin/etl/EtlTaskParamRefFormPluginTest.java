/*
 * Checks the parameter-reference dialog for each reference type: an EPM dimension picked through
 * model and business model, an emr dimension picked through a data model, a base-data entity with
 * a reference field and data ranges, and an enum. Each test fills the form by script and confirms
 * with op ok. It then asserts on the returned reference, a JSON string that is itself JSON-encoded
 * in the output, so its quotes appear backslash-escaped.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EtlTaskParamRefFormPluginTest {

    /**
     * A saved dimension reference meant to sit inside the outer data JSON. Each \\\" in Java
     * becomes \" in the script, so the inner quotes stay escaped within the outer string value.
     */
    private static final String DIM_REF = "{\\\"boType\\\":\\\"dim\\\",\\\"app\\\":\\\"bgmd\\\",\\\"bizModel\\\":221,"
            + "\\\"model\\\":201,\\\"refType\\\":\\\"EpmDimension\\\",\\\"value\\\":\\\"Account\\\"}";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-dialogs.json");
    }

    @Test
    public void dimensionReferenceIsBuiltFromTheModelsDimensions() {
        // With app bgmd, the model F7 lists model 201 and the business-model dialog lists one row.
        // The output also carries a value line setting the dimension to Entity, before the script
        // sets Account.
        String out = s.run("open epdm_etl_param_ref\nset reftype EpmDimension\nset app bgmd\nf7 model\npick 201\n"
                + "f7 bizmodel\npick 221\nset dimension Account\nop ok");
        assertTrue(out, out.contains("list: 201 M01 管报体系"));
        assertTrue(out, out.contains("show: eb_businessmodel {} Modal\nlist: billlistap 1 rows"));
        assertTrue(out, out.contains("value: dimension Entity"));
        // The name 科目 is resolved from the model's dimensions for number Account and goes into the
        // returned reference next to the model and business model ids.
        assertTrue(out, out.contains("return: \"{\\\"boType\\\":\\\"dim\\\",\\\"app\\\":\\\"bgmd\\\",\\\"bizModel\\\":221,"
                + "\\\"model\\\":201,\\\"name\\\":\\\"科目\\\",\\\"number\\\":\\\"Account\\\""));
    }

    @Test
    public void emrDimensionsComeThroughTheDataModel() {
        // For app emr the dimension comes through the data model F7 instead, and the returned
        // reference carries dataModel 102 with the resolved name.
        String out = s.run("open epdm_etl_param_ref\nset reftype EpmDimension\nset app emr\nset model 201\nf7 datamodel\n"
                + "pick 102\nop ok");
        assertTrue(out, out.contains("list: billlistap 1 rows\nlist: 102 emr_fact"));
        assertTrue(out, out.contains("\\\"dataModel\\\":102,\\\"model\\\":201,\\\"name\\\":\\\"组织\\\""));
    }

    @Test
    public void savedReferenceLoadsBack() {
        // Opening with a saved reference fills the form back from it, showing the model number M01
        // rather than its id 201.
        String out = s.run("open epdm_etl_param_ref {\"data\":\"" + DIM_REF + "\"}");
        assertTrue(out, out.contains("value: model M01") && out.contains("value: dimension Account"));
    }

    @Test
    public void entityReferenceCarriesItsFieldAndRange() {
        String open = "open epdm_etl_param_ref\nset reftype Entityobject\n";
        // Picking a reference field before an entity object is chosen only shows a tip asking for
        // the data model.
        assertTrue(s.run(open + "click reffield").contains("notify tip: 请先选择数据模型。"));
        // With entity object 301 set, the field picker's return sets refField to number. The
        // data-range row takes name with display name 名称 as rangeDesc, plus like and A%, all
        // serialized under dataRangeList.
        String out = s.run("set entityobject 301\nclick reffield\nreturn {\"RefProps\":[\"number\"]}\naddrow datarange\n"
                + "cell datarange rangefield 0\nclick rangefield\nreturn {\"RefProps\":[\"name\"],\"RefPropNames\":[\"名称\"]}\n"
                + "setrow datarange 0 rangecompare like\nsetrow datarange 0 rangevalue A%\nop ok");
        assertTrue(out, out.contains("\\\"boType\\\":\\\"bd\\\",\\\"dataRangeList\\\":[{\\\"rangeCompare\\\":\\\"like\\\","
                + "\\\"rangeDesc\\\":\\\"名称\\\",\\\"rangeField\\\":\\\"name\\\",\\\"rangeValue\\\":\\\"A%\\\"}]"));
        assertTrue(out, out.contains("\\\"refField\\\":\\\"number\\\",\\\"refType\\\":\\\"Entityobject\\\",\\\"value\\\":\\\"301\\\""));
    }

    @Test
    public void enumReferenceSavesTheEnum() {
        // Enum entries are saved as an epdm_dm_enum record, which the rows command lists with the
        // name 币种 twice, and are returned as enumRangeList.
        String out = s.run("open epdm_etl_param_ref\nset reftype Enum\nset name 币种\naddrow enumentryentity\n"
                + "setrow enumentryentity 0 enumnumber CNY\nsetrow enumentryentity 0 enumname 人民币\nop ok\nrows epdm_dm_enum");
        assertTrue(out, out.contains("saved: epdm_dm_enum"));
        assertTrue(out, out.contains("\\\"enumRangeList\\\":[{\\\"enumName\\\":\\\"人民币\\\",\\\"enumNumber\\\":\\\"CNY\\\"}]"));
        assertTrue(out, out.contains(" 币种 币种"));
    }
}
