/* Stand-in for the platform: an open form as its plug-ins see it. */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showMessage(String msg);

    void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void updateView();

    void updateView(String key);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setStatus(kd.bos.bill.OperationStatus status);

    void executeClientCommand(String command, Object... args);

    void setEnable(Boolean enable, int row, String... keys);

    IFormView getMainView();

    void sendFormAction(IFormView view);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showSuccessNotification(String msg, int millis);

    void addService(Class<?> type, Object service);
    void updateView(String key, int row);



    void cacheFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    kd.bos.bill.OperationStatus getStatus();

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    IFormView getParentViewNoPlugin();
    <T> T getService(Class<T> type);


    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        java.util.Map<Integer, String> btnNames, String customValue);

    void openUrl(String url);

    void download(String url);

    void showLoading(kd.bos.dataentity.entity.LocaleString tip);

    void hideLoading();

    kd.bos.form.control.Control getRootControl();

    void addCustomControls(String... keys);

    void createControlIndex(java.util.List<kd.bos.form.control.Control> controls);

    void showMessage(String msg, String detail, kd.bos.form.MessageTypes type);

    /** The data the form hands back to its parent when it closes. */
    void setReturnData(Object data);

    Object getReturnData();

    /** A confirm whose buttons carry the given names. */
    default void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        java.util.Map<Integer, String> btnNames) {
        // This stub drops btnNames and shows the plain confirm, whereas the platform labels the
        // buttons with them.
        showConfirm(msg, detail, options, types, listener);
    }
}
