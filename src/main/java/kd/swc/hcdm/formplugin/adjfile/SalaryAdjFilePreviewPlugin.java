/*
 * Fills a read-only preview form for one salary adjustment file. Before data binding, the file id
 * is read from the form's custom parameters and the file record is loaded. The employee's photo,
 * name and number, position details, labor relation type and status, file status badge, and
 * organization, country and employee group labels are then written onto the form's controls. Any
 * label whose value comes back empty is hidden, often together with a matching "vec" control, so
 * the layout collapses instead of showing blank rows. Two extra queries are made: one to
 * hsbs_employee for the person fields and one to hrpi_empentrel for labor relation data.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 调薪档案 - 预览页面
 */
public final class SalaryAdjFilePreviewPlugin extends AbstractFormPlugin {

    private static final String[] NATIONALITY_FIELDS = {"COUNTRYNAME", "COUNTRYLOGO", "GENDER"};

    //头像
    private static final String HEADSCULPTURE = "headsculpture";
    //姓名
    private static final String NAME = "name";
    //性别
    private static final String GENDER = "gender";
    //工号
    private static final String EMPNUMBER = "empnumber";
    //公司
    private static final String COMPANY = "company";
    //行政组织
    private static final String ADMINORG = "adminorg";
    //职务
    private static final String JOB = "job";
    //岗位
    private static final String POSITION = "position";
    //职级及职等
    private static final String JOBLEVELADNGRADE = "joblevelandgrade";
    //国籍
    private static final String COUNTRYNAME = "countryname";
    //国籍logo
    private static final String COUNTRYLOGO = "countrylogo";
    //手机
    private static final String PHONE = "phone";
    //邮箱
    private static final String PEREMAIL = "peremail";
    //单据状态
    private static final String IMAGEAP = "imageap";
    private static final String IMAGETXT = "imagetxt";
    private static final String PANELICON = "panelicon";


    /**
     * Unlike the other keys here, the laborreltype and laborrelstatus keys are also used for
     * hiding their controls when no labor relation data is found.
     */
    private static final String ADJFILETYPE = "adjfiletype";

    private static final String LABORRELTYPE = "laborreltype";
    private static final String LABORRELSTATUS = "laborrelstatus";

    /**
     * 绑定数据前，从传参中获取档案ID，然后查出档案信息，赋值给前端对应控件
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Order matters only in that all three writers need the loaded record. If no record is
        // found, every control keeps its design-time content, and the status panel is neither
        // shown nor hidden.
        super.beforeBindData(e);
        DynamicObject salaryAdjFileDyobj = this.getSalaryAdjFileInfo();
        if (salaryAdjFileDyobj == null) {
            return;
        }
        this.setFieldValue(salaryAdjFileDyobj);
        //设置单据状态
        this.setStatusImg(salaryAdjFileDyobj.getString("filestatus"));
        //设置组织、国家/地区、员工组
        this.setOrg(salaryAdjFileDyobj);
    }

    private void setOrg(DynamicObject salaryAdjFileDyobj) {

        // Dotted paths read the name of a referenced base-data object. A missing reference yields
        // null, which Label.setText receives directly; nothing is hidden here, unlike
        // setFieldValue.
        String orgName = salaryAdjFileDyobj.getString("org.name");
        String countryName = salaryAdjFileDyobj.getString("country.name");
        String empgroupName = salaryAdjFileDyobj.getString("empgroup.name");

        Label orgNameLabel = (Label) this.getView().getControl("orgname");
        orgNameLabel.setText(orgName);

        // The key is countryname1, not the COUNTRYNAME constant, so these are separate controls.
        Label countryNameLabel = (Label) this.getView().getControl("countryname1");
        countryNameLabel.setText(countryName);

        Label empgroupNameLabel = (Label) this.getView().getControl("empgroupname");
        empgroupNameLabel.setText(empgroupName);
    }

    /**
     * 传参中获取档案ID，然后查出档案信息
     *
     * @return
     */
    private DynamicObject getSalaryAdjFileInfo() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must pass the id as a String under this key. A non-String value fails the
        // cast, and a null or non-numeric string makes Long.valueOf throw NumberFormatException
        // before any query runs.
        String fileId = (String) formShowParameter.getCustomParam("key_custom_param_fileid");
        return SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(Long.valueOf(fileId));
    }

    /**
     * 根据单据状态设置隐藏或者显示状态标志
     *
     * @param status
     */
    private void setStatusImg(String status) {
        // A null status hides the badge panel. Codes A, B and C show it explicitly; D and E only
        // restyle the text and leave the panel's visibility as it already is. Any other code
        // changes nothing.
        if (null != status) {
            switch (status) {
                /**
                 * A-暂存
                 * B-已提交
                 * C-已审核
                 * D-已失效
                 * E-已废弃
                 */
                case "A":
                    this.getView().setVisible(Boolean.TRUE, new String[]{"panelicon"});
                    // Arguments are text color, background color, border color, then the localized
                    // caption. B and C share one color set, D and E another.
                    this.updateImgTxtMetaData("#276FF5", "#F2F9FF", "#85B8FF", ResManager.loadKDString("暂存", "SalaryAdjFilePreviewPlugin_0", "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "B":
                    this.getView().setVisible(Boolean.TRUE, new String[]{"panelicon"});
                    this.updateImgTxtMetaData("#1BA854", "#F2FFF5", "#6DD18E", ResManager.loadKDString("已提交", "SalaryAdjFilePreviewPlugin_1", "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "C":
                    //已审核
                    this.getView().setVisible(Boolean.TRUE, new String[]{"panelicon"});
                    this.updateImgTxtMetaData("#1BA854", "#F2FFF5", "#6DD18E", ResManager.loadKDString("已审核", "SalaryAdjFilePreviewPlugin_2", "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "D":
                    //已失效
                    this.updateImgTxtMetaData("#666666", "#F5F5F5", "#CCCCCC", ResManager.loadKDString("已失效", "SalaryAdjFilePreviewPlugin_3", "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "E":
                    //已废弃
                    this.updateImgTxtMetaData("#666666", "#F5F5F5", "#CCCCCC", ResManager.loadKDString("已废弃", "SalaryAdjFilePreviewPlugin_4", "swc-hcdm-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"panelicon"});
        }
    }


    /**
     * 更新 pc 版状态字体及背景、边框颜色
     */
    private void updateImgTxtMetaData(String foreColor, String backColor, String borderColor, String content) {
        // Builds fresh label metadata for the imagetxt control (12px font, 2px corner radius) and
        // replaces the control's metadata on the client. Each call overwrites the whole style
        // rather than patching it.
        LabelAp imgLabel = (new SWCLabelAp.Builder(IMAGETXT)).setFontSize(12).setRadius("2px").build();
        Style style = new Style();
        Border border = new Border();
        border.setTop("1px solid " + borderColor);
        border.setBottom("1px solid " + borderColor);
        border.setRight("1px solid " + borderColor);
        border.setLeft("1px solid " + borderColor);
        style.setBorder(border);
        Padding padding = new Padding();
        padding.setTop("1px");
        padding.setBottom("1px");
        padding.setLeft("1px");
        padding.setRight("1px");
        style.setPadding(padding);
        imgLabel.setBackColor(backColor);
        imgLabel.setForeColor(foreColor);
        imgLabel.setName(new LocaleString(content));
        imgLabel.setStyle(style);
        // updateControlMetadata pushes the rebuilt definition, so caption and colors change
        // without reloading the form.
        this.getView().updateControlMetadata(imgLabel.getKey(), imgLabel.createControl());
    }


    /**
     * 设置员工字段值： 头像、工号、姓名及任职、劳动关系信息
     *
     * @param salaryAdjFileDyobj
     */
    private void setFieldValue(DynamicObject salaryAdjFileDyobj) {
        if (SWCBaseUtils.isEmpty(salaryAdjFileDyobj)) {
            return;
        }

        this.getView();
        long employeeId = salaryAdjFileDyobj.getLong("employee.id");
        // Only three employee fields are loaded. If the employee row is missing, the portrait
        // falls back to the default image and name and number are set to empty.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_employee");
        DynamicObject employeeDyobj =
                serviceHelper.queryOne("headsculpture, empnumber, name", employeeId);
        setPortrait(employeeDyobj == null ? null : employeeDyobj.getString("headsculpture"));
        setLabelValue(NAME, employeeDyobj == null ? "" : employeeDyobj.getString(NAME));
        setLabelValue(EMPNUMBER, employeeDyobj == null ? "" : employeeDyobj.getString(EMPNUMBER));

        String companyName = "";
        String jobName = "";
        // The position/org relation supplies company, job, position and position type. When it is
        // empty, company and job stay "" and are hidden below, and postype is hidden immediately.
        DynamicObject empposorgrelDyobj = salaryAdjFileDyobj.getDynamicObject("empposorgrel");
        if (!SWCBaseUtils.isEmpty(empposorgrelDyobj)) {
            companyName = empposorgrelDyobj.getString("company.name");
            jobName = empposorgrelDyobj.getString("job.name");
            setLabelValue("postype", empposorgrelDyobj.getString("postype.name"));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"postype"});
        }

        //公司
        setLabelValue(COMPANY, companyName);
        if (SWCStringUtils.isEmpty(companyName)) {
            // Both the label and its companion companyvec control are hidden so no empty row
            // remains; the same pairing applies to job, adminorg and position.
            this.getView().setVisible(Boolean.FALSE, new String[]{"company"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"companyvec"});
        }


        //职务
        setLabelValue(JOB, jobName);
        if (SWCStringUtils.isEmpty(jobName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"jobvec"});
            this.getView().setVisible(Boolean.FALSE, new String[]{JOB});
        }


        //行政组织
        String adminorgName = "";
        // The administrative org comes from the file's own manageadminorg reference, not from the
        // position relation.
        adminorgName = salaryAdjFileDyobj.getString("manageadminorg.name");
        setLabelValue(ADMINORG, adminorgName);
        if (SWCStringUtils.isEmpty(adminorgName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"adminorgvec"});
            this.getView().setVisible(Boolean.FALSE, new String[]{ADMINORG});
        }

        //岗位
        String positionName = "";
        // Guarded with a plain null check, while the block above uses SWCBaseUtils.isEmpty; both
        // lead to positionName staying "" and the position row being hidden when the relation is
        // null.
        if (empposorgrelDyobj != null) {
            positionName = empposorgrelDyobj.getString("position.name");
        }
        setLabelValue(POSITION, positionName);
        if (SWCStringUtils.isEmpty(positionName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"positionvec"});
            this.getView().setVisible(Boolean.FALSE, new String[]{POSITION});
        }

        Map<Long, DynamicObject> laborRelTypeData = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> laborRelStatusData = Maps.newHashMapWithExpectedSize(16);
        // Passes a one-element set, so the maps get at most one entry, keyed by this employee id.
        // An entry can exist with a null value, so both the map and the entry are checked before
        // reading the name.
        getLaborRelData(Sets.newHashSet(employeeId), laborRelTypeData, laborRelStatusData);
        if (SWCObjectUtils.isEmpty(laborRelTypeData) || SWCObjectUtils.isEmpty(laborRelTypeData.get(employeeId))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LABORRELTYPE});
        } else {
            setLabelValue(LABORRELTYPE, laborRelTypeData.get(employeeId).getString("name"));
        }
        if (SWCObjectUtils.isEmpty(laborRelStatusData) || SWCObjectUtils.isEmpty(laborRelStatusData.get(employeeId))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LABORRELSTATUS});
        } else {
            setLabelValue(LABORRELSTATUS, laborRelStatusData.get(employeeId).getString("name"));
        }
    }

    /**
     * Fills the two caller-owned maps with one labor relation type and status per employee, taken
     * from hrpi_empentrel. An empty id set returns without querying and leaves the maps untouched.
     */
    private void getLaborRelData(Set<Long> employeeIds, Map<Long, DynamicObject> laborRelTypeData, Map<Long, DynamicObject> laborRelStatusData) {
        if (employeeIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper service = new SWCDataServiceHelper("hrpi_empentrel");
        QFilter qFilter = new QFilter("employee.id", "in", employeeIds);
        // Rows are sorted by enddate then startdate, both descending, so the first row seen for an
        // employee is the one ending latest, and among equal end dates the one starting latest.
        DynamicObject[] objects = service.query("employee,laborreltype,laborrelstatus", new QFilter[]{qFilter}, "enddate desc, startdate desc");
        for (DynamicObject object : objects) {
            Long employeeId = object.getLong("employee.id");
            DynamicObject laborRelType = object.getDynamicObject("laborreltype");
            DynamicObject laborRelStatus = object.getDynamicObject("laborrelstatus");
            // putIfAbsent keeps that first row's values and ignores later rows. For example, with
            // rows ending in period 2 and period 1, period 2 wins. Under HashMap semantics,
            // though, a key whose stored value is null is overwritten by the next row's value, so
            // a later row can fill a missing type or status.
            laborRelTypeData.putIfAbsent(employeeId, laborRelType);
            laborRelStatusData.putIfAbsent(employeeId, laborRelStatus);
        }
    }

    /**
     * 判断员工性别设置说明
     *
     * @param gender   性别  - 1：男      - 2：女
     * @param formView 视图
     */
    private void setGender(String gender, IFormView formView) {
        // Code 1 shows the male icon and code 2 the female icon. Null or any other code hides the
        // gender control via the passed view.
        Image genderImg = (Image) this.getControl(GENDER);
        if (null != gender) {
            switch (gender) {
                case "1":
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;
                case "2":
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;
                default:
                    formView.setVisible(Boolean.FALSE, new String[]{"gender"});
                    break;
            }
        } else {
            formView.setVisible(Boolean.FALSE, new String[]{"gender"});
        }
    }

    private void setPortrait(String portraitUrl) {
        Image portrait = (Image) this.getControl(HEADSCULPTURE);

        // Only null gets the bundled default avatar. Any non-null path, even an empty one, is
        // expanded by SWCImageUrlUtil into a full URL.
        if (null != portraitUrl) {
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }
    }

    private void setLabelValue(String fieldKey, String value) {
        Label label = (Label) this.getControl(fieldKey);
        // Returns quietly if the form has no control under this key, so callers can pass keys that
        // a layout may lack.
        if (SWCObjectUtils.isEmpty(label)) {
            return;
        }
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
        } else {
            // Empty or null values still set "" so text from an earlier bind does not linger;
            // hiding is left to the caller.
            label.setText("");
        }
    }

    private void setCountryLogo(String countryLogo) {
        // Writes the logo URL to the countrylogo image; an empty or null logo sets an empty URL
        // rather than a default image. Returns if that control is absent.
        Image portrait = (Image) this.getControl(COUNTRYLOGO);

        if (SWCObjectUtils.isEmpty(portrait)) {
            return;
        }

        if (SWCStringUtils.isNotEmpty(countryLogo)) {
            portrait.setUrl(countryLogo);
        } else {
            portrait.setUrl("");
        }
    }

}
