package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: an open form as its plug-ins see it. What it sends to the client goes to the
 * client log.
 */
public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    /** Whether a page with that id is open. */
    boolean existView(String pageId);

    /** Brings the page to the front. */
    void activate();

    void showTipNotification(String message);

    /** A tip shown for the given milliseconds. */
    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    /** A confirm box with a title, its look, and the buttons' texts by MessageBoxResult value. */
    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonTexts);

    /** An open page, without running its plug-ins. */
    IFormView getViewNoPlugin(String pageId);

    /** The main page the page is shown in: the top of its parents (itself for a main page). */
    IFormView getMainView();

    /** Keeps the show parameter as it is now: the page opens with it again. */
    void cacheFormShowParameter();

    void setEnable(Boolean enable, String... keys);

    OperationResult invokeOperation(String operationKey);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    /** An open page by id, or null. */
    IFormView getView(String pageId);

    /** Sends what this request did to the other page along with this response. */
    void sendFormAction(IFormView view);

    <T> T getService(Class<T> type);

    void setFormTitle(LocaleString title);

    /** Shows a loading mask with the tip (null for the default one) until hideLoading. */
    void showLoading(LocaleString tip);

    void hideLoading();
}
