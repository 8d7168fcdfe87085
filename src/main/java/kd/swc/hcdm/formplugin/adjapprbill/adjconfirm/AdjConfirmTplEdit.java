/*
 * Drives the edit form of a confirmation template. A panel of clickable variable labels is built
 * from the variable map for the current apply scope. Clicking a label inserts that variable into
 * the rich-text editor, and the editor text is stored in the content field with variable captions
 * swapped back to field keys. The variable map is fetched from AdjApprovalApplicationService once
 * and kept as JSON in the page cache, so onGetControl, click and the text conversion all read the
 * same data. Save and submit on an existing template first look for unconfirmed bills that
 * reference it. If any exist, the operation is cancelled and a modal lists their numbers; its
 * close callback reruns the operation with isSave set, plus isUpdate when the user chose to
 * update, and afterDoOperation then runs a batch operation on the referencing confirmation
 * records.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.utils.KDEncodeUtil;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 定调薪确认模板
 */
public final class AdjConfirmTplEdit extends SWCDataBaseEdit implements ClickListener, BeforeF7SelectListener{

	/**
	 * Supplies the unconfirmed bill numbers, the confirmation ids of a template and the full
	 * variable map.
	 */
	private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

	private static final String KEY_MAINBAR = "tbmain";
	private static final String BTN_SAVE = "bar_save";
	private static final String CONTENT = "content";
	private static final String TEMP_CONTENT = "tempcontent";
	private static final String COUNTRY = "country";
	private static final String MSGTEMPLATE = "msgtemplate";
	private static final String RICHTEXTEDITORAP = "richtexteditorap";
	/**
	 * Page cache key under which getVarParam() stores the whole scope-to-variables map as one JSON
	 * string.
	 */
	private static final String PAGE_CACHE_KEY_OLD_VAR_PARAM = "varParamKey";



	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Toolbar clicks reach beforeItemClick, where the save button copies the editor text into
		// the content field before the operation runs.
		this.addItemClickListeners(KEY_MAINBAR);

		BasedataEdit countryEdit = this.getView().getControl(COUNTRY);
		// Both F7 fields share beforeF7Select, which branches on the property name.
		countryEdit.addBeforeF7SelectListener(this);

		BasedataEdit msgTemplateEdit = this.getView().getControl(MSGTEMPLATE);
		msgTemplateEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		String applyScope = this.getModel().getDataEntity().getString("applyscope");
		// The panel's labels depend on the stored apply scope, so it is rebuilt on every bind;
		// only the items of varflexpanelap are replaced.
		FlexPanelAp panelAp = this.createAbstractFlexPlanAp(applyScope);

		Map<String, Object> mapHead = new HashMap(2);
		mapHead.put("id", "varflexpanelap");
		mapHead.put("items", panelAp.createControl().get("items"));
		this.getView().updateControlMetadata("varflexpanelap", mapHead);

		//显示提交、撤销按钮，隐藏删除按钮
		this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_unsubmit"});
		this.getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});

		String content = this.getModel().getDataEntity().getString("content");
		RichTextEditor richTextEditor = this.getView().getControl(RICHTEXTEDITORAP);
		// Content is stored with {fieldKey} placeholders while the editor shows {caption}, so
		// saving must convert back using the same apply scope.
		String captionContent = this.transFieldKeyToCaption(content, false);
		richTextEditor.setText(captionContent);

		//查看状态下变量面板和编辑器不可编辑
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if(OperationStatus.VIEW.equals(status)){
			this.getView().setEnable(Boolean.FALSE,  new String[]{"varflexpanelap", RICHTEXTEDITORAP});
		}
	}

	/**
	 * 支持“暂存”“提交”前置操作
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		String operateName = source.getOperateName().getLocaleValue();
		//暂存 提交
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			// isSave is "true" only when closedCallBack reruns the operation after the user has
			// answered the dialog, so the check is skipped and the dialog is not shown again.
			if ("true".equals(source.getOption().getVariableValue("isSave", "false"))) {
				return;
			}
			long id = this.getModel().getDataEntity().getLong("id");
			// A template that has not been saved has id 0, so no bill can reference it yet.
			if (id == 0) {
				return;
			}
			//查询有未确认关联单据
			Set<String> billNoSet = adjApprovalApplicationService.queryNotConfirmByTplId(id);
			if (!billNoSet.isEmpty()) {
				// The operation key becomes the close callback's action id, which is how
				// closedCallBack knows whether to rerun save or submit.
				this.showConfirmForm(billNoSet, operateKey, operateName);
				args.setCancel(true);
			}
		}
	}

	/**
	 * 支持“暂存”“提交”后置操作
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		//暂存 提交
		if ("save".equals(key) || "submit".equals(key)) {
			// isUpdate is "true" only when closedCallBack reran the operation after the dialog
			// returned the string "isUpdate".
			String isUpdate = formOperate.getOption().getVariableValue("isUpdate", "false");
			if ("true".equals(isUpdate) && args.getOperationResult() != null
					&& args.getOperationResult().isSuccess()) {
				Long tplId = this.getModel().getDataEntity().getLong("id");
				List<Long> confirmIds = adjApprovalApplicationService.queryConfirmPersonIds(tplId);
				OperationServiceImpl opImpl = new OperationServiceImpl();
				OperateOption option = OperateOption.create();
				option.setVariableValue("tplId", String.valueOf(tplId));
				option.setVariableValue("isUpdate", String.valueOf(isUpdate));
				option.setVariableValue("ishasright", "true");
				//忽略数据权限
				option.setVariableValue("skipCheckDataPermission", "true");
				option.setVariableValue("skipCheckSpecialDataPermission", "true");
				//每次最多处理1000条
				List<List<Long>> partitionIds = Lists.partition(confirmIds,1000);
				for(List<Long> partitionId : partitionIds){
					opImpl.localInvokeOperation("donothing_batchedittpl",
							"hcdm_decadjconfirm", partitionId.toArray(new Long[0]), option);
				}
			}
		}
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control sControl = (Control) evt.getSource();
		String applyScope = this.getModel().getDataEntity().getString("applyscope");
		// Only keys from the current scope's map are acted on; the clicked variable's caption is
		// handed to AdjConfirmHelper for insertion into the editor.
		Map<String, String> varParamMap = this.getVarParam(applyScope);
		if (varParamMap.containsKey(sControl.getKey())) {
			AdjConfirmHelper.setArgToContent(this.getView(), varParamMap.get(sControl.getKey()),
					RICHTEXTEDITORAP);
		}
	}



	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		switch (fieldKey) {
			case COUNTRY -> {
				FormShowParameter formShowParameter = event.getFormShowParameter();
				formShowParameter.setCaption(ResManager.loadKDString("国家/地区", "AdjConfirmTplEdit_0", "swc-hcdm-formplugin", new Object[0]));
			}
			case MSGTEMPLATE -> {
				//短信模版表-实体标识
				event.addCustomQFilter(new QFilter("msgentity", "=", "hcdm_decadjconfirm"));
			}
			default -> {}
		}
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
	}

	/**
	 *动态添加变量
	 */
	@Override
	public void onGetControl(OnGetControlArgs args) {
		String key = args.getKey();
		// Label keys can come from any scope, so every scope is merged into one key-to-caption
		// map; a key found in several scopes keeps the caption from the last scope visited.
		Map<String, LinkedHashMap<String,String>> varParam = this.getVarParam();
		//将Map<String,LinkedHashMap<String, String>>转换成Map<String, String>方便查询
		Map<String, String> map = new HashMap<>(16);
		varParam.forEach((k, v) -> {
			v.forEach(map::put);
		});
		if(map.containsKey(key)){
			// A server-side Label is created for each dynamically added variable key and wired to
			// this plugin, which lets clicks on those labels reach click().
			Label label = new Label();
			label.setKey(key);
			label.setView(this.getView());
			label.addClickListener(this);
			args.setControl(label);
		}
	}

	@Override
	public void beforeBindData(EventObject object) {
		super.beforeBindData(object);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		switch (evt.getItemKey()) {
			case BTN_SAVE -> {
				RichTextEditor richTextEditor = this.getView().getControl(RICHTEXTEDITORAP);
				// Copying before the save runs makes the saved content match what the editor
				// currently shows.
				this.copyRichtextedit2Content(richTextEditor.getText());
			}
			default -> {}
		}
	}


	@Override
	public void customEvent(CustomEventArgs args) {
		super.customEvent(args);
		// The event arguments carry encoded editor text, which is decoded and then converted from
		// captions to field keys.
		String eventArgs = KDEncodeUtil.kdDecoding(args.getEventArgs());
		//将解码后的编辑器内容复制到content字段
		this.copyRichtextedit2Content(eventArgs);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		IDataEntityProperty property = args.getProperty();
		String name = property.getName();
		if ("applyscope".equals(name)) {
			// Only the first change in the set is read.
			ChangeData changeData = args.getChangeSet()[0];
			String oldValue = (String) changeData.getOldValue();
			//旧值不为空
			if(SWCStringUtils.isNotEmpty(oldValue)){
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("applyscope",this);
				String message = ResManager.loadKDString("更改定调薪确认应用于，会清空“定调薪确认正文配置”，是否继续？", "AdjConfirmTplEdit_2", "swc-hcdm-formplugin", new Object[0]);
				this.getView().showConfirm(message ,null, MessageBoxOptions.OKCancel, null, confirmCallBacks, null, oldValue);
				return;
			}
			// On a first selection there is no content to lose, so the panel is rebuilt at once.
			String applyScope = (String) changeData.getNewValue();
			FlexPanelAp panelAp = this.createAbstractFlexPlanAp(applyScope);

			Map<String, Object> mapHead = new HashMap(2);
			mapHead.put("id", "varflexpanelap");
			mapHead.put("items", panelAp.createControl().get("items"));
			this.getView().updateControlMetadata("varflexpanelap", mapHead);
		}
	}


	/**
	 * 确认弹窗回调
	 * 确认时更新变量列表和编辑器，取消时恢复原应用于
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("applyscope".equals(callBackId)) {
			// Any result other than Yes, including Cancel, restores the previous scope.
			if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
				this.updateRichTextEdit();
			}else{
				IFormView view = this.getView();
				String applyScope = (String) messageBoxClosedEvent.getCustomVaule();
				AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
				// The old scope is written back between beginInit and endInit, so it is set as
				// initialization rather than as an edit; updateView then pushes it to the page.
				model.beginInit();
				model.setValue("applyscope", applyScope);
				model.endInit();
				view.updateView("applyscope");
			}
		}
	}

	/**
	 * 确认弹窗关闭回调，根据返回结果重新执行暂存或提交
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();

		switch (actionId) {
			case "save":
			case "submit":
				Object returnData = event.getReturnData();
				// The dialog returns Boolean true to keep bills on the old content and the string
				// "isUpdate" to update them; any other value, such as null when it is just closed,
				// leaves the operation cancelled.
				if(returnData instanceof Boolean && (boolean) returnData){
					OperateOption option = OperateOption.create();
					option.setVariableValue("isSave", "true");
					this.getView().invokeOperation(actionId, option);
				}else if(returnData instanceof String && "isUpdate".equals(returnData)){
					OperateOption option = OperateOption.create();
					option.setVariableValue("isSave", "true");
					option.setVariableValue("isUpdate", "true");
					this.getView().invokeOperation(actionId, option);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * 将富文本编辑器的内容复制到content字段
	 */
	private void copyRichtextedit2Content(String richtext) {
		// reverse=true turns each {caption} back into {fieldKey} before storing.
		this.getModel().setValue(CONTENT, transFieldKeyToCaption(richtext, true));
	}

	/**
	 * 更新RICHTEXTEDITORAP
	 */
	private void updateRichTextEdit() {
		String applyScope = this.getModel().getDataEntity().getString("applyscope");
		FlexPanelAp panelAp = this.createAbstractFlexPlanAp(applyScope);

		Map<String, Object> mapHead = new HashMap(2);
		mapHead.put("id", "varflexpanelap");
		mapHead.put("items", panelAp.createControl().get("items"));
		this.getView().updateControlMetadata("varflexpanelap", mapHead);

		//更新模型
		this.getModel().setValue(CONTENT, null);

		//更新编辑器
		Control richtexteditorap = this.getControl(RICHTEXTEDITORAP);
		((RichTextEditor) richtexteditorap).setText("");
	}



	/**
	 * 字段标识和字段名称转换
	 * @param reverse false,字段标识转字段名称,true,字段名称转字段标识
	 */
	private String transFieldKeyToCaption(String content, boolean reverse) {
		// Null or empty content is returned unchanged.
		if (StringUtils.isEmpty(content)) {
			return content;
		}
		String applyScope = this.getModel().getDataEntity().getString("applyscope");
		String resultContent = content;
		//根据应用于筛选,Map<fieldKey,caption>
		Map<String, String> varParam = getVarParam(applyScope);
		// Example: for an entry k1 with caption Cap, the forward pass turns "{k1}" into "{Cap}"
		// and the reverse pass turns "{Cap}" back into "{k1}"; entries are applied one after
		// another in map order.
		String fmt = "{%s}";
		for (Map.Entry<String, String> entry : varParam.entrySet()) {
			String propName = entry.getKey();
			String caption = entry.getValue();
			String captionParamStr = String.format(Locale.ROOT, fmt, caption);
			String propParamStr = String.format(Locale.ROOT, fmt, propName);
			if (!reverse) {
				//字段标识转字段名称
				resultContent = StringUtils.replace(resultContent, propParamStr, captionParamStr);
			} else {
				//字段名称转字段标识
				resultContent = StringUtils.replace(resultContent, captionParamStr, propParamStr);
			}
		}
		return resultContent;
	}

	/**
	 * 抽象创建FlexPanelAp
	 */
	private FlexPanelAp createAbstractFlexPlanAp(String applyScope) {
		FlexPanelAp varPanelAp = new FlexPanelAp();
		// One label per variable: its key is the field key, so onGetControl and click can find it,
		// and its name is the caption in brackets.
		varPanelAp.setKey("flexvar");
		Map<String, String> varParamMap = this.getVarParam(applyScope);
		Set<Map.Entry<String, String>> entries = varParamMap.entrySet();
		String labelNameFmt = "【%s】";
		for (Map.Entry entry : entries) {
			LabelAp varLabelAp = this.createStatusLabelAp(entry.getKey().toString(),
					String.format(Locale.ROOT, labelNameFmt, entry.getValue()));
			varPanelAp.getItems().add(varLabelAp);
		}
		return varPanelAp;
	}

	private LabelAp createStatusLabelAp(String key, String value) {
		// Each variable appears as a clickable blue label in 12-point type.
		return new SWCLabelAp.Builder(key).setFontSize(12)
				.setName(value).setClickable(true).setForeColor("#0E5FD8").build();
	}


	/**
	 * 先从页面缓存中获取，若获取为空，则通过服务获取。
	 * 同时将数据缓存入页面缓存中，以便下次直接从页面缓存获取可变参数。
	 */
	private Map<String, LinkedHashMap<String, String>> getVarParam(){

		SWCPageCache pageCache;
		String valueString;
		boolean isVarParamMapNull = true;

		// Without a view, the cache is neither read nor written, and the map always comes from the
		// service.
		Map<String, LinkedHashMap<String, String>> varParamMap = new HashMap(16);

		if(null != this.getView()){
			pageCache = new SWCPageCache(this.getView());
			// On a hit the JSON is parsed with a TypeReference so the inner maps are
			// LinkedHashMaps and keep the variables' order.
			valueString = (String) pageCache.get(PAGE_CACHE_KEY_OLD_VAR_PARAM, String.class);
			if (SWCStringUtils.isEmpty(valueString)) {
				isVarParamMapNull = true;
			} else {
				varParamMap = JSON.parseObject(valueString, new TypeReference<Map<String, LinkedHashMap<String, String>>>() {},
						new Feature[0]);
				isVarParamMapNull = false;
			}
		}
		// On a miss the service map is fetched and cached, so later calls on the same page skip
		// the service.
		if(isVarParamMapNull){
			varParamMap = adjApprovalApplicationService.getVarParamMap();
			if(null != this.getView()){
				pageCache = new SWCPageCache(this.getView());
				pageCache.put(PAGE_CACHE_KEY_OLD_VAR_PARAM, JSON.toJSONString(varParamMap));
			}
		}
		return varParamMap;
	}

	/**
	 * 根据应用于筛选变量映射关系
	 */
	private Map<String, String> getVarParam(String applyScope){
		Map<String, LinkedHashMap<String,String>> varParamMap = this.getVarParam();
		// A scope with no entry yields an empty map, giving an empty panel and no placeholder
		// conversion.
		return varParamMap.getOrDefault(applyScope, new LinkedHashMap<>(16));
	}

	/**
	 * 显示确认弹窗
	 */
	private void showConfirmForm(Set<String> billNoSet, String operateKey, String operateName){
		// Builds one message line per referencing bill number.
		List<String> allWorningMsg = Lists.newArrayListWithExpectedSize(billNoSet.size());
		String title = ResManager.loadKDString("定调薪确认模板已被员工定调薪申请单引用，单据保留原模版内容点击“确定”，单据按照新模版更新内容点击“确定并更新”",
				"AdjConfirmTplEdit_3", "swc-hcdm-formplugin", new Object[0]);

		String billNoMessage = ResManager.loadKDString("申请单单据编号：{0}",
				"AdjApprScmEdit_2", "swc-hcdm-formplugin", new Object[0]);
		for(String billNo: billNoSet){
			String format = MessageFormat.format(billNoMessage, billNo);
			allWorningMsg.add(format);
		}

		// Passing operateKey as the action id lets closedCallBack rerun the same operation.
		FormShowParameter operationConfirmParameter = getOperationConfirmParameter(new CloseCallBack(
				this, operateKey), operateName, title, allWorningMsg);
		this.getView().showForm(operationConfirmParameter);
	}

	/**
	 * 获取悬浮操作结果窗体参数
	 */
	private FormShowParameter getOperationConfirmParameter(CloseCallBack closeCallback,
														   String operateName, String title, List<String> failList) {
		final FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("hcdm_confirmtplop");
		//是否显示标题栏
		parameters.setShowTitle(false);
		parameters.setCloseCallBack(closeCallback);
		parameters.setCustomParam("operateName", operateName);
		parameters.setCustomParam("title", title);
		StringBuilder buf = new StringBuilder();
		buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		int len = failList.size();
		// Only the first five bill lines go into the HTML errorMsg; hasMore flags any extra lines,
		// and failList carries the full list.
		for (int index = 0; index < 5 && index < len; index++) {
			buf.append(failList.get(index)).append("<br/>");
		}
		parameters.setCustomParam("hasMore", failList.size() > 5);
		parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
		parameters.setCustomParam("failList", failList);
		return parameters;
	}

}
