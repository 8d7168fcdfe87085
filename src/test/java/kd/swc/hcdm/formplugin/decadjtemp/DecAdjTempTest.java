/*
 * Drives a salary section embedded in four host bills (offer, onboarding, regularisation and
 * transfer) through the Client test harness and checks its field values, visibility, control state
 * and messages. Each test opens a host bill by form id and primary key, embeds the section form,
 * and then sets fields, changes host fields, runs operations, picks rows in child lists or answers
 * confirmations. All tests share the in-memory Store. The Store is cleared and reloaded from JSON
 * before every test, so changes made by setting or loadJson last only for that test. Helpers
 * reduce entry rows and list rows to id lists and compare amounts by numeric value.
 */
package kd.swc.hcdm.formplugin.decadjtemp;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class DecAdjTempTest {

    /**
     * Clearing before loading means records saved or added by an earlier test can never leak into
     * the next one, so every test starts from the same data set.
     */
    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(java.nio.file.Paths.get("src/test/resources/decadjtemp.json"));
    }

    /**
     * The form argument to embed is the section's primary key. Null opens a new section, while a
     * key such as 1001 reopens a saved one, as the transfer defaults test does.
     */
    static Client embed(String host, long hostPk, String form) {
        return Client.open(host, hostPk).embed(form, null);
    }

    static Client offer() {
        return embed("tsrsc_offer", 901L, "hcdm_decadjtemp_offer");
    }

    static Client onbrd() {
        return embed("hom_onbrdinfo", 911L, "hcdm_decadjtemp_onbrd");
    }

    static Client transfer() {
        return embed("hdm_transferapply", 931L, "hcdm_decadjtemp_transfer");
    }

    /** A transfer section with a complete header: its scheme's items added and matched. */
    static Client transferWithItems() {
        // The reason is set before the structure. The transfer section only adds and matches the
        // scheme's items once both header fields are filled, so the result is two matched rows,
        // 201 and 202.
        return transfer().set("salaryadjrsn", 1061L).set("salarystructure", 301L);
    }

    /**
     * Reads the "<field>.id" value of every row in the given entry. Any reference column can be
     * checked this way, not only the item: currency, offercurrency and entsalaryadjrsn are read
     * with it too.
     */
    static List<Long> items(Client c, String entry, String item) {
        return c.rows(entry).stream().map(r -> r.getLong(item + ".id")).collect(Collectors.toList());
    }

    static List<Long> items(Client c) {
        return items(c, "adjentry", "standarditem");
    }

    /**
     * Takes the rows of a list-like client, such as the picker from child() or an F7 lookup, and
     * returns their ids in list order.
     */
    static List<Long> ids(Client list) {
        return list.listRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    static long id(Client c, String key) {
        return DynamicObject.toLong(c.value(key));
    }

    static long id(Client c, String key, int row) {
        return DynamicObject.toLong(c.value(key, row));
    }

    /**
     * Compares by value rather than with equals, so the scale is ignored and 122.22 matches
     * 122.220. The expected value may be a number or a string because it goes through toString. A
     * null or non-BigDecimal actual value throws instead of failing the assertion.
     */
    static void assertAmount(Object expected, Object actual) {
        assertEquals(0, new BigDecimal(expected.toString()).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    static Date d(String date) {
        return Store.toDate(date);
    }

    /**
     * Takes the first setting record of the business type, so a missing record throws from get(0).
     * The change is saved to the Store and affects only sections opened afterwards, which is why
     * tests call this before embedding.
     */
    static void setting(String bizType, boolean useFile) {
        DynamicObject set = Store.load("hcdm_decadjtempset", new kd.bos.orm.query.QFilter("biztype", "=", bizType)).get(0);
        set.set("isuseadjfile", useFile);
        Store.save(set);
    }

    // DecAdjTempAbstractEdit J1
    @Test
    void sectionKeepsItsOwnStatusHidesFileColumnsAndHearsOnlyListedHosts() {
        // The host is opened in VIEW status, yet the section must still report ADDNEW. This shows
        // the section does not inherit the host's status.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hom_onbrdinfo");
        p.setPkId(911L);
        p.setStatus(OperationStatus.VIEW);
        Client c = Client.open(p).embed("hcdm_decadjtemp_onbrd", null);
        assertEquals(OperationStatus.ADDNEW, c.view().getStatus());
        assertTrue(c.visible("graderankshow"));
        assertFalse(embed("hdm_regbasebill", 921L, "hcdm_decadjtemp_reg").visible("graderankshow"));

        // The event names a different host entity (hdm_transferapply), so the section must ignore
        // it and keep admin org 10. Only the later change made on its own host moves the org to
        // 11.
        c.callBack("parentpagechanged", Map.of("entityId", "hdm_transferapply", "fieldKey", "ba_po_adminorgbo", "newValue", Store.ref("haos_adminorghr", 11L)));
        assertEquals(10L, id(c, "billadminorg"));
        c.hostSet("ba_po_adminorgbo", 11L);
        assertEquals(11L, id(c, "billadminorg"));
    }

    // DecAdjTempAbstractEdit J2, DecAdjTempOnBrdAdapterEdit J3
    @Test
    void addingItemsOffersOnlyNewSchemeItemsAndMatchesThemToThePerson() {
        Client c = onbrd().set("salarystructure", 301L);
        assertEquals(List.of(201L, 202L), items(c));
        assertEquals(1502L, id(c, "salarygrade", 0));
        assertAmount(12000, c.value("amount", 0));
        // Row 1 holds item 202. After it is deleted, the add-item picker offers only 202, because
        // items already present in the entry are left out.
        c.deleteRow("adjentry", 1).op("donothing_additem");
        assertEquals(List.of(202L), ids(c.child()));
        c.child().pick(202);
        // The re-added item is appended after 201, then matched to grade 1501 and amount 3000. Its
        // start date comes from the host's entry date.
        assertEquals(List.of(201L, 202L), items(c));
        assertEquals(1501L, id(c, "salarygrade", 1));
        assertAmount(3000, c.value("amount", 1));
        assertEquals(d("2026-03-01"), c.value("startdate", 1));
    }

    @Test
    void usingTheFileNeedsAStructureAndProblemsAreListed() {
        Client c = offer();
        assertFalse(c.op("donothing_additem").isSuccess());
        assertEquals("tip: 请填写“薪酬结构”。", c.lastMessage());
        // Clearing the host's job level before embedding leaves the person unmatched. Setting the
        // structure then reports the grade-matching failure through the child's message.
        Client host = Client.open("tsrsc_offer", 901L).set("ajoblevel", null);
        host.embed("hcdm_decadjtemp_offer", null).set("salarystructure", 301L);
        assertTrue(host.child().lastMessage().startsWith("tip: 数据校验失败：基本工资：未匹配到薪等，请选择薪等。"));
    }

    @Test
    void withoutASchemeRowsGetTheHeaderDefaults() {
        // With the file turned off there is no scheme. The picked row takes currency 1 from
        // defcurrency, while frequency 1010, reason 1070 and end date 2999-12-31 come from header
        // defaults.
        setting("onbrd", false);
        Client c = onbrd().set("defcurrency", 1L);
        c.op("donothing_additem");
        c.child().pick(201);
        assertEquals(List.of(201L), items(c));
        assertEquals(1L, id(c, "currency", 0));
        assertEquals(1010L, id(c, "frequency", 0));
        assertEquals(1070L, id(c, "entsalaryadjrsn", 0));
        assertEquals(d("2026-03-01"), c.value("startdate", 0));
        assertEquals(d("2999-12-31"), c.value("enddate", 0));
    }

    // DecAdjTempAbstractEdit J3
    @Test
    void offerItemsCopyCurrencyAndAmountOfTheSameAdjustmentItem() {
        // Row 0 of the adjustment entry (item 201) gets currency 1, while the default currency is
        // 2.
        Client c = offer().set("salarystructure", 301L).set("defcurrency", 2L).set("currency", 0, 1L);
        c.op("donothing_addofferitem");
        assertEquals(List.of(201L, 203L), ids(c.child()));
        // Item 201 has an adjustment row, so it copies currency 1 and amount 12000 from that row.
        // Item 203 has none, so it falls back to defcurrency 2 and gets no amount.
        c.child().pick(201, 203);
        assertEquals(List.of(201L, 203L), items(c, "offerentry", "offerstandarditem"));
        assertEquals(List.of(1L, 2L), items(c, "offerentry", "offercurrency"));
        assertAmount(12000, c.value("offeramount", 0));
        assertNull(c.value("offeramount", 1));
    }

    // DecAdjTempAbstractEdit J4
    @Test
    void gradeRankAndAmountEditsRecalculateTheRow() {
        Client c = onbrd().set("salarystructure", 301L);
        assertEquals(List.of(1501L, 1502L), ids(c.f7("salarygrade", 0)));
        // Choosing a grade clears the rank and fills the interval of that grade, 8000 to 10000.
        c.set("salarygrade", 0, 1501L);
        assertNull(c.value("salaryrank", 0));
        assertAmount(8000, c.value("intervalmin", 0));
        assertAmount(10000, c.value("intervalmax", 0));
        assertEquals(true, c.state("salaryrank#0", "enable"));
        assertEquals(List.of(1601L, 1602L), ids(c.f7("salaryrank", 0)));
        c.set("salaryrank", 0, 1602L);
        assertAmount(10000, c.value("amount", 0));
        // The expected 122.22 equals 11000 divided by 9000, the midpoint of 8000 and 10000. The
        // overstandardtype value "1" is expected once the amount exceeds the 10000 maximum.
        c.set("amount", 0, new BigDecimal(11000));
        assertAmount("122.22", c.value("salarypercent", 0));
        assertEquals("1", c.value("overstandardtype", 0));
        // On row 1, grade 1502 is expected to leave the rank control disabled, while grade 1501
        // enabled it on row 0.
        c.set("salarygrade", 1, 1502L);
        assertEquals(false, c.state("salaryrank#1", "enable"));
    }

    // DecAdjTempAbstractEdit J5
    @Test
    void totalSumsAmountsPerCurrencyAndFrequency() {
        Client c = onbrd().set("salarystructure", 301L);
        // The two rows, 12000 and 3000, share one currency and one frequency, so they add up to a
        // single 15,000 term.
        assertEquals("¥15,000.00/月", c.state("sumamountlab", "text"));
        c.set("currency", 1, 2L);
        assertEquals("¥12,000.00/月+$3,000.00/月", c.state("sumamountlab", "text"));
        // Once a currency or frequency group has no rows left, its term disappears from the label.
        c.deleteRow("adjentry", 0);
        assertEquals("$3,000.00/月", c.state("sumamountlab", "text"));
    }

    // DecAdjTempAbstractEdit J6
    @Test
    void structurePicksTheNewestSchemeOrTheOneOfTheOrg() {
        // With org 100 the newest scheme, 401, is picked. After the org changes to 200, that org's
        // scheme, 402, replaces it and the rows are rebuilt from it.
        Client c = offer().set("salarystructure", 301L);
        assertEquals(401L, id(c, "stdscm"));
        assertEquals(List.of(201L), items(c));
        c.set("org", 200L);
        assertEquals(402L, id(c, "stdscm"));
        assertEquals(List.of(202L), items(c));
        c.set("salarystructure", 302L);
        assertEquals(403L, id(c, "stdscm"));
        c.set("org", 100L);
        assertEquals(403L, id(c, "stdscm"));
        assertEquals(List.of(202L), items(c));
        // Clearing the structure clears both the scheme and every row.
        c.set("salarystructure", null);
        assertNull(c.value("stdscm"));
        assertTrue(items(c).isEmpty());
    }

    // DecAdjTempRegTransAbstractEdit J1
    @Test
    void transferSectionTakesItsDefaultsFromTheHostBill() {
        Client c = transfer();
        assertEquals(10L, id(c, "billadminorg"));
        assertEquals(10L, id(c, "billmandminorg"));
        assertEquals(100L, id(c, "org"));
        assertEquals(d("2026-05-01"), c.value("billbsed"));
        c.set("salaryadjrsn", 1061L);
        assertFalse(c.visible("issend"));
        assertTrue(c.visible("actualamount"));
        Client reg = embed("hdm_regbasebill", 921L, "hcdm_decadjtemp_reg");
        assertFalse(reg.visible("reason") || reg.visible("precurrency"));
        assertNull(reg.value("billadminorg"));
        // A saved section whose row has no start date is reopened. The row is expected to take the
        // transfer bill's date, 2026-05-01.
        Store.loadJson("{\"hcdm_decadjtemp_transfer\": [{\"id\": 1001, \"isuseadjfile\": true, \"adjentry\": [{\"standarditem\": 201}]}]}");
        Client saved = Client.open("hdm_transferapply", 931L).embed("hcdm_decadjtemp_transfer", 1001L);
        assertEquals(d("2026-05-01"), saved.value("startdate", 0));
    }

    @Test
    void theSalaryOrgIsSetOnlyWhereTheUserHasThePayrollRight() {
        // Granting the permission on an unrelated org, 999, for the transfer entity means the
        // host's salary org is not allowed there. The admin org is still copied but the salary org
        // stays empty, while onboarding and offer are unaffected.
        Store.loadJson("{\"swc_permorg\": [{\"id\": 1, \"entity\": \"hcdm_decadjtemp_transfer\", \"org\": 999}]}");
        Client c = transfer();
        assertEquals(10L, id(c, "billadminorg"));
        assertNull(c.value("org"));
        assertEquals(100L, id(onbrd(), "org"));
        assertEquals(100L, id(offer().hostSet("peradminorg", 10L), "org"));
    }

    // DecAdjTempRegTransAbstractEdit J2
    @Test
    void transferItemsNeedACompleteHeaderAndReadTheLastSalary() {
        Client c = transfer();
        assertFalse(c.op("donothing_additem").isSuccess());
        assertEquals("tip: 请填写“薪酬结构”、“定调薪原因”。", c.lastMessage());
        // The expected values derive from the last salary: preamount 9000, so actualamount is
        // 12000 − 9000 = 3000 and actualrange is 3000 / 9000 = 33.33 percent.
        c.set("salaryadjrsn", 1061L).set("salarystructure", 301L);
        assertEquals(List.of(201L, 202L), items(c));
        assertAmount(9000, c.value("preamount", 0));
        assertEquals(1501L, id(c, "presalarygrade", 0));
        assertAmount(12000, c.value("amount", 0));
        assertAmount(3000, c.value("actualamount", 0));
        assertAmount("33.33", c.value("actualrange", 0));
        assertEquals(801L, id(c, "assignment", 0));
        // On the v2 transfer host no last salary or assignment is expected to be read, so both
        // come back null.
        Client added = embed("hdm_transferapply_v2", 932L, "hcdm_decadjtemp_transfer").set("salaryadjrsn", 1061L).set("salarystructure", 301L);
        assertNull(added.value("preamount", 0));
        assertNull(added.value("assignment", 0));
    }

    // DecAdjTempRegTransAbstractEdit J3
    @Test
    void changingTheReasonTypeAsksBeforeClearingTheRows() {
        Client c = transferWithItems();
        c.set("salaryadjrsn", 1060L);
        assertEquals("confirm: 修改定调薪类型，以下数据存在关联关系，将被清空。\n新增信息：页面中所选择的调薪数据。", c.lastMessage());
        // Answering No must restore the old reason, 1061, and keep both rows.
        c.answer(MessageBoxResult.No);
        assertEquals(1061L, id(c, "salaryadjrsn"));
        assertEquals(2, items(c).size());
        // Answering Yes clears every row and hides the actual-amount column.
        c.set("salaryadjrsn", 1060L).answer(MessageBoxResult.Yes);
        assertTrue(items(c).isEmpty());
        assertFalse(c.visible("actualamount"));
        // Changing to 1062 after the rows were cleared adds the scheme's items again without
        // asking, because there is nothing to clear.
        c.set("salaryadjrsn", 1062L);
        assertEquals(List.of(201L, 202L), items(c));

        Client reg = embed("hdm_regbasebill", 921L, "hcdm_decadjtemp_reg");
        reg.op("donothing_additem");
        reg.child().pick(201);
        // On the regularisation section, every existing row's reason follows the header reason.
        reg.set("salaryadjrsn", 1061L);
        assertEquals(1061L, id(reg, "entsalaryadjrsn", 0));
    }

    @Test
    void anotherReasonTypeShowsTheFieldsOfItsGroupAgain() {
        Client c = transferWithItems();
        c.set("salaryadjrsn", 1060L).answer(MessageBoxResult.Yes);
        assertTrue(c.visible("issend"));
        c.set("salaryadjrsn", 1061L);
        assertTrue(c.visible("actualamount") && c.visible("reason"));
        assertFalse(c.visible("issend"));
    }

    // DecAdjTempRegTransAbstractEdit J4
    @Test
    void editingAmountsKeepsTheDependentAmountsRight() {
        Client c = transferWithItems();
        // Worked numbers with a last salary of 9000: actual 4000 gives amount 13000 and range
        // 44.44. A range of 10 gives amount 9900 and actual 900. An amount of 10800 gives actual
        // 1800.
        c.set("actualamount", 0, new BigDecimal(4000));
        assertAmount(13000, c.value("amount", 0));
        assertAmount("44.44", c.value("actualrange", 0));
        c.set("actualrange", 0, new BigDecimal(10));
        assertAmount(9900, c.value("amount", 0));
        assertAmount(900, c.value("actualamount", 0));
        c.set("amount", 0, new BigDecimal(10800));
        assertAmount(1800, c.value("actualamount", 0));
        // Moving the start date makes the section read a different last salary, 9500. The actual
        // amount is then recomputed as 10800 − 9500 = 1300.
        c.set("startdate", 0, d("2026-07-01"));
        assertAmount(9500, c.value("preamount", 0));
        assertAmount(1300, c.value("actualamount", 0));
    }

    // DecAdjTempRegTransAbstractEdit J5
    @Test
    void schemeFollowsStructureAndOrgByTheFileRules() {
        // Without a reason, structure 302 still yields scheme 403 but no rows. Later structure and
        // org changes leave the scheme at 403 until the reason is set, and then scheme 402 and its
        // item 202 appear.
        Client c = transfer().set("salarystructure", 302L);
        assertEquals(403L, id(c, "stdscm"));
        assertTrue(items(c).isEmpty());
        c.set("salarystructure", 301L);
        assertEquals(403L, id(c, "stdscm"));
        c.set("org", 200L);
        assertTrue(items(c).isEmpty());
        c.set("salaryadjrsn", 1061L);
        assertEquals(402L, id(c, "stdscm"));
        assertEquals(List.of(202L), items(c));
    }

    // DecAdjTempOfferEdit J1, DecAdjTempOfferAdapterEdit J1
    @Test
    void offerAlwaysUsesTheFileAndMatchesTheCandidatesProfile() {
        Client c = offer();
        assertEquals(true, c.value("isuseadjfile"));
        c.set("salarystructure", 301L);
        assertEquals(List.of(201L), items(c));
        assertEquals(1502L, id(c, "salarygrade", 0));
        assertEquals(1601L, id(c, "salaryrank", 0));
        assertEquals("¥12,000.00/月", c.state("sumamountlab", "text"));
    }

    // DecAdjTempOfferAdapterEdit J2
    @Test
    void offerReasonsAreOnlyInitialSalaryReasons() {
        // Reason 1061 is offered on onboarding but not on offer, so the offer section narrows the
        // reason lookup.
        assertEquals(List.of(1060L, 1062L, 1070L), ids(offer().f7("salaryadjrsn", 0)));
        assertEquals(List.of(1060L, 1061L, 1062L, 1070L), ids(onbrd().f7("salaryadjrsn", 0)));
    }

    // DecAdjTempOfferAdapterEdit J3
    @Test
    void defaultCurrencyGoesToEveryRow() {
        Client c = offer().set("salarystructure", 301L);
        c.op("donothing_addofferitem");
        c.child().pick(203);
        // The default currency overwrites the currency on rows of both entries. The total label
        // then switches to the dollar sign.
        c.set("defcurrency", 2L);
        assertEquals(List.of(2L), items(c, "adjentry", "currency"));
        assertEquals(List.of(2L), items(c, "offerentry", "offercurrency"));
        assertEquals("$12,000.00/月", c.state("sumamountlab", "text"));
    }

    // DecAdjTempOfferAdapterEdit J4
    @Test
    void salaryOrgFollowsTheCandidatesAdminOrg() {
        // The host's admin org 11 fills both admin org fields and moves the salary org to 200.
        // Changing back to org 10 updates the admin org, but the salary org is expected to stay
        // 200.
        Client c = offer().hostSet("peradminorg", 11L);
        assertEquals(11L, id(c, "billadminorg"));
        assertEquals(11L, id(c, "billmandminorg"));
        assertEquals(200L, id(c, "org"));
        c.hostSet("peradminorg", 10L);
        assertEquals(10L, id(c, "billadminorg"));
        assertEquals(200L, id(c, "org"));
    }

    // DecAdjTempOnBrdEdit J1
    @Test
    void onboardingSectionStartsInTheModeOfItsSetting() {
        Client c = onbrd();
        assertEquals(true, c.value("isuseadjfile"));
        // A new onboarding section defaults the bill end date to 2999-12-31.
        assertEquals(d("2999-12-31"), c.value("billbsled"));
        assertTrue(c.visible("fs_fileinfo"));
        // After the setting is turned off, a newly embedded section starts without the file,
        // defaults the reason to 1070 and hides the file-related fields.
        setting("onbrd", false);
        Client off = onbrd();
        assertEquals(false, off.value("isuseadjfile"));
        assertEquals(1070L, id(off, "salaryadjrsn"));
        assertFalse(off.visible("fs_fileinfo") || off.visible("overstandardtype") || off.visible("graderankshow"));
    }

    // DecAdjTempOnBrdAdapterEdit J1
    @Test
    void onboardingSectionTakesItsDefaultsFromTheOnboardingPage() {
        Client c = onbrd();
        assertEquals(10L, id(c, "billadminorg"));
        assertEquals(100L, id(c, "org"));
        assertEquals(d("2026-03-01"), c.value("billbsed"));
    }

    // DecAdjTempOnBrdAdapterEdit J2
    @Test
    void onboardingSectionFollowsTheEntryDateAndAdminOrg() {
        Client c = onbrd().set("salarystructure", 301L);
        // The new entry date must reach the header date and the start date of each existing row,
        // as the checks on rows 0 and 1 show.
        c.hostSet("ba_e_entrydate", d("2026-03-15"));
        assertEquals(d("2026-03-15"), c.value("billbsed"));
        assertEquals(d("2026-03-15"), c.value("startdate", 0));
        assertEquals(d("2026-03-15"), c.value("startdate", 1));
        c.hostSet("ba_po_adminorgbo", 11L);
        assertEquals(11L, id(c, "billmandminorg"));
    }

    // DecAdjTempOnBrdAdapterEdit J4
    @Test
    void onboardingReasonGoesToEveryRow() {
        Client c = onbrd().set("salarystructure", 301L).set("salaryadjrsn", 1062L);
        assertEquals(List.of(1062L, 1062L), items(c, "adjentry", "entsalaryadjrsn"));
    }

    // DecAdjTempRegularEdit J1
    @Test
    void regularSectionWithoutTheFileHidesItsBaseInfo() {
        // The regularisation setting has the file off, so the section defaults the reason to 1070,
        // leaves the country empty and hides the base-info panel.
        Client c = embed("hdm_regbasebill", 921L, "hcdm_decadjtemp_reg");
        assertEquals(false, c.value("isuseadjfile"));
        assertEquals(1070L, id(c, "salaryadjrsn"));
        assertNull(c.value("billcountry"));
        assertFalse(c.visible("fs_baseinfo"));
    }

    // DecAdjTempRegularEdit J2, DecAdjTempTransferEdit J2
    @Test
    void lastSalaryColumnsReadClearHeadings() {
        Client reg = embed("hdm_regbasebill", 921L, "hcdm_decadjtemp_reg");
        assertEquals("币种", reg.state("precurrency", "header"));
        assertEquals("薪酬比率（CR）", reg.state("presalarypercent", "header"));
        assertEquals("薪酬标准表版本", reg.state("presalarystdv", "header"));
        Client t = transfer();
        assertEquals("薪等薪档区间", t.state("pregraderankshow", "header"));
        // The page cache flag is checked as the string "true" because the cache stores strings.
        assertEquals("true", t.view().getPageCache().get("isReplaceEntryColumnName"));
    }

    // DecAdjTempRegularAdapterEdit J1
    @Test
    void regularSectionFollowsTheRegularisationBill() {
        Client c = embed("hdm_regbasebill", 921L, "hcdm_decadjtemp_reg");
        c.op("donothing_additem");
        c.child().pick(201);
        c.hostSet("b_effectivedate", d("2026-07-01"));
        assertEquals(d("2026-07-01"), c.value("startdate", 0));
        assertAmount(9500, c.value("preamount", 0));
        // Change type "2" is expected to clear both assignment columns. Clearing the change type
        // again must not bring the assignment back.
        c.hostSet("ba_a_chgtype", "2");
        assertNull(c.value("preassignment", 0));
        assertNull(c.value("assignment", 0));
        c.hostSet("ba_a_chgtype", null);
        assertNull(c.value("assignment", 0));
        c.hostSet("ba_po_adminorgbo", 11L);
        assertEquals(11L, id(c, "billadminorg"));
    }

    // DecAdjTempRegularAdapterEdit J2
    @Test
    void regularSectionKnowsTheDateOnlyOnTheRegularisationBill() {
        Client c = embed("hdm_regbasebill", 921L, "hcdm_decadjtemp_reg");
        c.op("donothing_additem");
        c.child().pick(201);
        assertEquals(d("2026-04-01"), c.value("startdate", 0));
        assertAmount(9000, c.value("preamount", 0));
        // On the quick regularisation host no date is known, so a picked row gets no start date.
        // On the regular bill the row gets 2026-04-01 and last salary 9000.
        Client quick = embed("hdm_regquickv2_ly", 922L, "hcdm_decadjtemp_reg");
        quick.op("donothing_additem");
        quick.child().pick(201);
        assertNull(quick.value("startdate", 0));
    }

    // DecAdjTempTransferEdit J1
    @Test
    void transferSectionShowsTheFilePanelByItsSetting() {
        // The file panel follows the transfer setting. With the setting off, the reason defaults
        // to 1070.
        assertTrue(transfer().visible("flex_fileinfo"));
        setting("transfer", false);
        Client off = transfer();
        assertFalse(off.visible("flex_fileinfo"));
        assertEquals(1070L, id(off, "salaryadjrsn"));
    }

    // DecAdjTempTransferAdapterEdit J1
    @Test
    void transferSectionFollowsTheTransferBill() {
        Client c = transferWithItems();
        // A new transfer date moves the header date and the row start dates, and the last salary
        // is read again as 9500.
        c.hostSet("transferdate", d("2026-07-01"));
        assertEquals(d("2026-07-01"), c.value("billbsed"));
        assertEquals(d("2026-07-01"), c.value("startdate", 1));
        assertAmount(9500, c.value("preamount", 0));
        c.hostSet("ba_a_chgtype", "2");
        assertNull(c.value("assignment", 0));
    }

    // DecAdjTempTransferAdapterEdit J2
    @Test
    void transferSectionReadsPersonDataAsATransferWhateverTheHost() {
        // The v2 host still yields grade 1502 and the transfer date. The person data is read the
        // transfer way, even though the last salary is not read on this host.
        Client c = embed("hdm_transferapply_v2", 932L, "hcdm_decadjtemp_transfer").set("salaryadjrsn", 1061L).set("salarystructure", 301L);
        assertEquals(1502L, id(c, "salarygrade", 0));
        assertEquals(d("2026-05-01"), c.value("startdate", 0));
    }
}
