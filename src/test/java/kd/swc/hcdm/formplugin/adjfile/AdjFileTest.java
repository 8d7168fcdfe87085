package kd.swc.hcdm.formplugin.adjfile;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.AnchorItems;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.hr.hbp.business.service.history.task.HisVersionEffectTask;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;

class AdjFileTest {

    @BeforeEach
    void load() throws Exception {
        Store.clear();
        Store.loadFile(Paths.get("src/test/resources/adjfile.json"));
    }

    static Client detail(long fileId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hcdm_adjsalaryfileview");
        p.setCustomParam("key_custom_param_fileid", String.valueOf(fileId));
        return Client.open(p);
    }

    static String status(long fileId) {
        return Store.ref("hcdm_adjfileinfo", fileId).getString("status");
    }

    @Test
    void detailPageShowsTheFileWithItsSectionsAndAnchors() {
        Client c = detail(1001);
        assertEquals(1001L, c.view().getModel().getDataEntity().getLong("adjfileinfo.id"));
        assertEquals(11L, c.view().getModel().getDataEntity().getLong("employee.id"));
        Client base = c.child();
        assertEquals(1001L, base.view().getModel().getDataEntity().getPkValue());
        Map<String, Object> params = base.view().getFormShowParameter().getCustomParams();
        assertEquals("A", params.get("status"));
        assertEquals("1001", params.get("key_custom_param_fileboid"));
        assertEquals("51", params.get("key_custom_param_assignment_id"));
        assertEquals("id", params.get("customerKeyProp"));
        @SuppressWarnings("unchecked")
        List<AnchorItems> anchors = (List<AnchorItems>) c.state("anchorcontrolap", "items");
        assertEquals(List.of("baseinfoap"), anchors.stream().map(AnchorItems::getTarget).toList());
        assertTrue(c.visible("bar_submit"));
        assertFalse(c.visible("bar_audit"));
    }

    @Test
    void detailPageSubmitsAndWithdrawsTheWholeFile() {
        Client c = detail(1001);
        assertTrue(c.op("donothing_submit").isSuccess());
        assertEquals("B", status(1001));
        c.op("donothing_unsubmit");
        assertEquals("A", status(1001));
    }

    @Test
    void detailPageRefusesWhileASectionIsUnsavedOrTheFileIsGone() {
        Client c = detail(1001);
        c.child().view().getFormShowParameter().setStatus(OperationStatus.EDIT);
        c.op("donothing_submit");
        assertEquals("error: 定调薪档案基本信息：页面没有保存，不能进行提交操作。", c.lastMessage());
        assertEquals("A", status(1001));
        c.child().view().getFormShowParameter().setStatus(OperationStatus.VIEW);
        Store.delete("hcdm_adjfileinfo", new kd.bos.orm.query.QFilter("id", "=", 1001L));
        c.op("donothing_submit");
        assertEquals("error: 数据已不存在，请刷新页面。", c.lastMessage());
    }

    @Test
    void makingTheFileEffectiveStopsAtTheLicenceCheck() {
        Client c = detail(1001);
        assertFalse(c.op("donothing_effect").isSuccess());
        assertEquals("A", status(1001));
        assertEquals("forbidden", c.child().view().getFormShowParameter().getCustomParam("noticetype"));
    }

    @Test
    void previewShowsTheIdentityCardAndHidesEmptyRows() {
        Client c = detail(1001);
        kd.bos.mvc.base.BaseView preview = c.view().getChildren().get(0);
        assertEquals("张三", preview.state("name").get("text"));
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=photo/zs.png", preview.state("headsculpture").get("url"));
        assertEquals("总公司", preview.state("company").get("text"));
        assertEquals("在职", preview.state("laborrelstatus").get("text"));
        assertEquals("集团", preview.state("orgname").get("text"));
        assertEquals("暂存", preview.state("imagetxt").get("text"));
        Client abandoned = detail(1002);
        kd.bos.mvc.base.BaseView p2 = abandoned.view().getChildren().get(0);
        assertEquals("/images/pc/emotion/default_person_82_82.png", p2.state("headsculpture").get("url"));
        assertEquals(false, p2.state("companyvec").get("visible"));
        assertEquals(false, p2.state("laborreltype").get("visible"));
        assertEquals("已废弃", p2.state("imagetxt").get("text"));
        assertFalse(abandoned.visible("bar_submit"));
    }

    @Test
    void basicInfoInViewHidesItsToolbarAndAbandonedFilesRefuseChanges() {
        Client base = detail(1001).child();
        assertFalse(base.visible("advtoolbar"));
        assertTrue(base.op("modifyafteraudit").isSuccess());
        Client gone = detail(1002).child();
        assertFalse(gone.op("saveafteraudit").isSuccess());
        assertFalse(gone.op("modifyafteraudit").isSuccess());
    }

    @Test
    void helpTextShowsItsPicturesFromTheServer() {
        Client c = Client.open("hcdm_adjfileinfo", 1001L);
        assertEquals("见<img src=\"http://localhost:8080/ierp/img/a.png\">与<img src='http://localhost:8080/ierp/img/a.png'>",
            c.state("hintap", "content81"));
    }

    @Test
    void versionsTakingEffectRecountTheLicences() throws Exception {
        SWCCertCommonHelper.UPDATE_REQUESTS.clear();
        HisVersionEffectTask.run("hcdm_adjfileinfo", 1003L);
        assertEquals(List.of(List.of(9001L)), SWCCertCommonHelper.UPDATE_REQUESTS);
        assertTrue(Store.ref("hcdm_adjfileinfo", 1003L).getBoolean("iscurrentversion"));
    }
}
