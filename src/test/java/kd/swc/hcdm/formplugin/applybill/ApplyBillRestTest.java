package kd.swc.hcdm.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

/** The apply bill's list, mobile page, entries, dialogs, confirmation page and lists (issue 8). */
class ApplyBillRestTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/applybill.json"));
        Store.loadFile(Paths.get("src/test/resources/applybillrest.json"));
    }

    static Object state(Client c, String key, String name) {
        return c.state(key, name);
    }

    static Set<Long> ids(Client lookup) {
        return lookup.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    static Client confirmPage() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("hcdm_adjandconfirm");
        p.setCustomParam("billid", 5101L);
        return Client.open(p);
    }

    // ApplyBillList

    @Test
    void newBillIsRefusedByTheCertificateCheck() {
        Client list = Client.openList("hcdm_applybill");
        assertFalse(list.op("new").isSuccess());
        assertTrue(list.view().getChildren().isEmpty());
    }

    @Test
    void notEnabledConfirmationFilterKeepsBillsWithoutScheme() {
        Client list = Client.openList("hcdm_applybill").filter("salaryadjscm.enableconfirm", "=", "0");
        assertEquals(Set.of(5102L, 5103L), ids(list));
        list = Client.openList("hcdm_applybill").filter("salaryadjscm.enableconfirm", "!=", "0");
        assertEquals(Set.of(5101L, 5001L), ids(list));
    }

    // ApplyBillMobEdit

    @Test
    void mobilePageShowsTheSummary() {
        Client c = Client.open("hcdm_applybill_mob", 5001L);
        assertFalse(c.visible("configpanelap"));
        assertTrue(c.visible("adjtotalamountpanel"));
        assertEquals("2", state(c, "personnum", "text"));
        assertEquals(2, c.value("totalperson"));
        assertFalse(Client.open("hcdm_applybill_mob", 5101L).visible("adjtotalamountpanel"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void mobilePageListsTheDetailLines() {
        Client c = Client.open("hcdm_applybill_mob", 5101L);
        Map<String, Object> data = (Map<String, Object>) state(c, "applybillent", "data");
        assertEquals("定调薪明细信息", data.get("title"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rows");
        assertEquals(2, rows.size());
        assertEquals("基本工资", rows.get(0).get("standarditem.name"));
        assertEquals("¥", ((Map<String, Object>) rows.get(1).get("amount")).get("symbol"));
        assertEquals("12000.50", ((Map<String, Object>) rows.get(1).get("amount")).get("value").toString());
        assertEquals("50.00%", rows.get(0).get("salarypercent"));
        assertEquals("高于上限", rows.get(0).get("overstandardtype"));
        c.event("applybillent", "loadMore", "{\"offset\": 20}");
        assertEquals(List.of(), ((Map<String, Object>) state(c, "applybillent", "data")).get("rows"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void mobilePageLoadsMoreRowsInBatches() {
        for (int i = 3; i <= 23; i++) {
            DynamicObject d = new DynamicObject(kd.bos.standin.Meta.type("hcdm_decadjdetail"));
            d.set("applybill", Store.ref("hcdm_applybill", 5101L));
            d.set("index", i);
            Store.save(d);
        }
        Client c = Client.open("hcdm_applybill_mob", 5101L);
        assertEquals(20, ((List<?>) ((Map<String, Object>) state(c, "applybillent", "data")).get("rows")).size());
        c.event("applybillent", "loadMore", "{\"offset\": 20}");
        assertEquals(3, ((List<?>) ((Map<String, Object>) state(c, "applybillent", "data")).get("rows")).size());
    }
}
