/*
 * Tests for the salary-structure, adjustment-file, contrast-property and sync-record pages, driven
 * through a scripted client. The data store is cleared and reloaded from foundation.json before
 * each test. Each test opens a form or list, then performs field changes, operations, picks and
 * dialog answers. It checks entry rows, list contents, pinned columns, field states, messages and
 * stored records. Ids and numbers such as 201, 301 or JG002 come from that fixture file.
 */
package kd.swc.hcdm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class FoundationTest {

    @BeforeEach
    void load() throws Exception {
        // Clearing before each load keeps records saved by one test out of the next.
        Store.clear();
        Store.loadFile(java.nio.file.Paths.get("src/test/resources/foundation.json"));
    }

    /**
     * Standard item ids of the structure's entry rows, in row order.
     */
    static List<Long> items(Client c) {
        return c.rows("entryentity").stream().map(r -> r.getLong("standarditem.id")).collect(Collectors.toList());
    }

    /**
     * Primary keys of the rows that a list or lookup currently shows.
     */
    static List<Long> ids(Client list) {
        return list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void structureItemsComeFromTheFilteredMultiSelectDialog() {
        Client c = Client.open("hcdm_salaystructure", 301L);
        // The operation is expected to report failure while still opening the multi-select dialog,
        // which child() returns.
        assertFalse(c.op("newentry_base").isSuccess());
        Client dialog = c.child();
        // The dialog offers 201, 202 and 206 and preselects 201 and 202. Picking 202 and 206
        // replaces the rows with exactly those items, so 201 is dropped.
        assertEquals(List.of(201L, 202L, 206L), ids(dialog));
        assertEquals(List.of(201L, 202L), dialog.list().getSelectedRows().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
        dialog.pick(202, 206);
        assertEquals(List.of(202L, 206L), items(c));
    }

    @Test
    void itemLookupHidesItemsAlreadyInTheStructureAndNeedsACountry() {
        Client c = Client.open("hcdm_salaystructure", 302L).addRow("entryentity");
        Client lookup = c.f7("standarditem", 1);
        // The lookup on row 1 leaves out 201, which the structure already holds, so only 202 and
        // 206 are offered.
        assertEquals(List.of(202L, 206L), ids(lookup));
        lookup.pick(202);
        assertEquals(List.of(201L, 202L), items(c));

        Client fresh = Client.open("hcdm_salaystructure");
        // A new structure has no country, so the lookup does not open, and newentry_base opens no
        // dialog and shows only the country tip.
        assertNull(fresh.f7("standarditem", 0));
        fresh.op("newentry_base");
        assertNull(fresh.child());
        assertEquals("tip: 请先填写“国家/地区”。", fresh.lastMessage());
    }

    @Test
    void changingTheItemsOfAStructureAPaySystemUsesWarnsThenSavesOnClose() {
        Client c = Client.open("hcdm_salaystructure", 301L);
        c.op("newentry_base");
        c.child().pick(201);
        // The save is held back by the warning, and the stored record keeps two rows until OK is
        // answered; then one row remains.
        assertFalse(c.op("save").isSuccess());
        assertEquals("message: 当前“定调薪项目”范围发生变动，请及时调整薪酬体系，避免影响后续定调薪业务。", c.lastMessage());
        assertEquals(2, Store.ref("hcdm_salaystructure", 301L).getDynamicObjectCollection("entryentity").size());
        c.answer(MessageBoxResult.OK);
        assertEquals(1, Store.ref("hcdm_salaystructure", 301L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void savingWithoutAWarningWhenUnusedOrUnchanged() {
        Client used = Client.open("hcdm_salaystructure", 301L);
        // Saving 301 unchanged gives no warning. For 302, the changed items submit without a
        // warning and the stored status becomes B.
        assertTrue(used.op("save").isSuccess());
        Client unused = Client.open("hcdm_salaystructure", 302L);
        unused.op("newentry_base");
        unused.child().pick(201, 202);
        assertTrue(unused.op("submit").isSuccess());
        assertEquals("B", Store.ref("hcdm_salaystructure", 302L).getString("status"));
    }

    @Test
    void changingTheCountryRemovesItemsOfTheOldCountryOnlyWhenConfirmed() {
        Client c = Client.open("hcdm_salaystructure", 301L);
        c.set("country", 2L);
        assertEquals("confirm: 修改国家/地区后，以下数据与新的国家/地区不一致，将被清空，是否继续？\n定调薪项目：基本工资、岗位工资", c.lastMessage());
        // Answering No restores country 1 and keeps both items. Setting country 2 again and
        // answering Yes keeps the new country and clears every item row.
        c.answer(MessageBoxResult.No);
        assertEquals(1L, c.view().getModel().getDataEntity().getLong("country.id"));
        assertEquals(2, items(c).size());
        c.set("country", 2L).answer(MessageBoxResult.Yes);
        assertEquals(2L, c.view().getModel().getDataEntity().getLong("country.id"));
        assertTrue(items(c).isEmpty());
    }

    @Test
    void structureListOpensFilteredByThePassedNumbers() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hcdm_salaystructure");
        // filterColumnParam maps a field to its allowed values. The list turns that into the
        // default values of a fast filter and shows only structure 302.
        p.setCustomParam("filterColumnParam", Map.of("number", List.of("JG002")));
        Client list = Client.open(p);
        assertEquals(List.of("JG002"), list.list().getFastFilters().get(0).getDefaultValues());
        assertEquals(List.of(302L), ids(list));
    }

    static List<String> fixed(Client list) {
        return list.list().getColumns().stream().filter(IListColumn::isFixed).map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    void structureListPinsItsKeyColumnsButNotInALookup() {
        // The plain list pins the sequence, number, name and org columns in this order. The same
        // form opened as the item dialog pins none.
        assertEquals(List.of("fseq", "number", "name", "createorg.name"), fixed(Client.openList("hcdm_salaystructure")));
        Client c = Client.open("hcdm_salaystructure", 302L);
        c.op("newentry_base");
        assertEquals(Collections.emptyList(), fixed(c.child()));
    }

    @Test
    void adjustmentFileListPinsItsKeyColumnsButNotAsHistoryList() {
        assertEquals(List.of("fseq", "employee.name", "employee.empnumber", "number"), fixed(Client.openList("hcdm_adjfileinfo")));
        ListShowParameter his = new ListShowParameter();
        his.setBillFormId("hcdm_adjfileinfo");
        // With ishislist set, the adjustment-file list pins no columns.
        his.setCustomParam("ishislist", true);
        assertEquals(Collections.emptyList(), fixed(Client.open(his)));
    }

    @Test
    void contrastPropertyFieldsFollowTheStandardFlag() {
        Client c = Client.open("hcdm_contrastpropconf");
        // queryfields starts hidden. Turning the standard flag on shows queryfields and width and
        // makes entityobject mandatory. Turning it off hides width, makes queryfields optional
        // again and clears both values.
        assertFalse(c.visible("queryfields"));
        c.set("isstdcontrastprop", true).set("queryfields", "a,b").set("width", 3);
        assertTrue(c.visible("queryfields") && c.visible("width"));
        assertEquals(true, c.state("entityobject", "mustinput"));
        c.set("isstdcontrastprop", false);
        assertFalse(c.visible("width"));
        assertEquals(false, c.state("queryfields", "mustinput"));
        assertNull(c.value("queryfields"));
        assertNull(c.value("width"));
    }

    @Test
    void manualPushSyncsWaitingRecordsOrSaysNothingWaits() {
        Client list = Client.openList("hcdm_appbillsyncrecord");
        list.op("donothing_sync");
        // With nothing waiting, the push only shows a tip. Once record 601 has syncstatus "1", a
        // push changes it to "3" and creates an adjustment record for bill 501 with item 201.
        assertEquals("tip: 没有需要下推的数据。", list.lastMessage());
        DynamicObject rec = Store.ref("hcdm_appbillsyncrecord", 601L);
        rec.set("syncstatus", "1");
        Store.save(rec);
        list.op("donothing_sync");
        assertEquals("success: 手动下推操作完成，请关注下推状态是否成功。", list.lastMessage());
        assertEquals("3", Store.ref("hcdm_appbillsyncrecord", 601L).getString("syncstatus"));
        DynamicObject adj = Store.load("hcdm_decadjrecord", new QFilter("applybill", "=", 501L)).get(0);
        assertEquals(201L, adj.getLong("standarditem.id"));
        // compareTo ignores scale, so a stored 8000.00 still equals 8000.
        assertEquals(0, adj.getBigDecimal("amount").compareTo(new java.math.BigDecimal(8000)));
    }

}
