/*
 * Keeps a sensitive-word bill's multi-line word text normalized and within a line limit as it is
 * loaded, edited and saved. Load, each edit of the tag field and each Save all run the same steps:
 * split into lines, drop empty ones, cut each to 100 characters, drop repeats, rejoin with a
 * newline after every line, and write the text back if it changed. Then the count is shown and the
 * field is coloured. Save is cancelled when more than 100 lines remain. A flag shared with the
 * change handler skips the change event raised by writing the cleaned text back.
 */
package kd.ai.gai.plugin.bill;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;

import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 描述 模型敏感词编辑插件，控制敏感词表单交互行为，如敏感词保存和页面交互等。
 *
 */
public class GaiSensitiveWordsEditPlugin extends AbstractBillPlugIn {

    /** 关键字：敏感词 */
    private static final String KEY_WORDS = "words";
    /** 关键字：敏感词标签 */
    private static final String KEY_WORDS_TAG = "words_tag";
    /** 关键字：使用行数说明 */
    private static final String KEY_LBLLINES = "lbllines";

    /** 最大敏感词行数 */
    private static final int MAX_LINE_COUNT = 100;
    /** 每行最大字符 */
    private static final int MAX_LEN_PER_LINE = 100;
    /** 标记属性值改变时重置字段值 */
    private boolean isSetValueInPropertyChanged = false;

    /**
     * 描述 操作前事件
     *
     * @param args EventArgs参数
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Cancels when the normalized text has more than 100 lines, and also writes the
            // cleaned text into the model before the save goes on.
            args.setCancel(!validateSensitiveWords());
            // Status is set to C on every Save, whatever the check above decided about cancelling.
            this.getModel().setValue("status", BillStatus.C);
        }
    }

    /**
     * 描述 绑定完成事件
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Cleans the loaded text and refreshes the n/100 label and field colour when the form
        // opens; the result is ignored because nothing can be cancelled here.
        validateSensitiveWords();
    }

    /**
     * 描述 属性值改变事件
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The flag is true only when the previous change came from this plugin writing back
        // normalized text, so that change is not processed again.
        if (propertyName.equals(KEY_WORDS_TAG) && !isSetValueInPropertyChanged) {
            validateSensitiveWordsInPropertyChanged(e);
        }
        // Reset on every call, so the skip applies to exactly one following change event.
        isSetValueInPropertyChanged = false;
    }

    /**
     * 描述 验证变更后的敏感词，去除空行、截取超长行、去除重复行，数量验证不通过时弹出提示，并更新控件状态。
     *
     * @param e 事件对象
     * @return boolean
     */
    private boolean validateSensitiveWordsInPropertyChanged(PropertyChangedArgs e) {
        // 获取敏感词
        ChangeData changeData = e.getChangeSet()[0];
        // The first entry of the change set carries the text the user just entered.
        String wordsValue = changeData.getNewValue().toString();
        List<String> listWords = getNewSensitiveWords(wordsValue);
        String newWords = getSensitiveWordsString(listWords);
        if (!newWords.equals(wordsValue)) {
            // Set before setValue so the change event raised by writing the normalized value back
            // is skipped.
            isSetValueInPropertyChanged = true;
            this.getModel().setValue(KEY_WORDS_TAG, newWords);
            // Refreshes the displayed words control after the tag value is replaced.
            this.getView().updateView(KEY_WORDS);
        }
        return validateSensitiveWords(listWords);
    }

    /**
     * 描述 验证敏感词，去除空行、截取超长行、去除重复行，数量验证不通过时弹出提示，并更新控件状态。
     *
     * @return boolean
     */
    private boolean validateSensitiveWords() {
        // 获取敏感词
        String wordsValue = this.getModel().getValue(KEY_WORDS_TAG).toString();
        // 获取敏感词列表
        List<String> listWords = getNewSensitiveWords(wordsValue);
        String newWords = getSensitiveWordsString(listWords);
        // Every rejoined line ends with a newline, so input without a final newline, e.g. "a\nb",
        // always differs and is rewritten as "a\nb\n"; empty input stays "" and is left alone.
        if (!newWords.equals(wordsValue)) {
            this.getModel().setValue(KEY_WORDS_TAG, newWords);
            this.getView().updateView(KEY_WORDS);
        }
        return validateSensitiveWords(listWords);
    }

    /**
     * 描述 验证敏感词行数，更新行数说明和控件状态，数量验证不通过时弹出提示。
     *
     * @param listWords 敏感词列表
     * @return boolean
     */
    private boolean validateSensitiveWords(List<String> listWords) {
        // 控件说明
        Label label = this.getControl(KEY_LBLLINES);
        // 设置行数说明
        label.setText(String.format("%s/%s行", listWords.size(), MAX_LINE_COUNT));
        // 判断输入框内容是否超出最大行数
        boolean bPass = listWords.size() <= MAX_LINE_COUNT;
        // 更新控件颜色
        this.updateControlColor(bPass);
        // 如果验证不通过则提示
        if (!bPass) {
            this.getView().showTipNotification("超出敏感词行数限制，请按要求填写。");
        }

        return bPass;
    }

    /**
     * 描述 更新控件颜色
     *
     * @param bValidateStatus 校验状态
     */
    private void updateControlColor(boolean bValidateStatus) {
        if (bValidateStatus) {
            // 通过则灰色字体提示，边框灰色
            FormPulginUtil.setForeColor(this.getView(), KEY_LBLLINES, Color.decode("#999999"));
            String sCustomStyleFieldBorderGray = "$>div.kd-cq-field-value-wrap{  border:1px solid #d9d9d9 }";
            FormPulginUtil.setCustomStyle(this.getView(), KEY_WORDS, sCustomStyleFieldBorderGray);
        } else {
            // 不通过则红色字体提示，边框红色
            FormPulginUtil.setForeColor(this.getView(), KEY_LBLLINES, Color.red);
            String sCustomStyleFieldBorderRed = "$>div.kd-cq-field-value-wrap{  border:1px solid #ff0000 }";
            FormPulginUtil.setCustomStyle(this.getView(), KEY_WORDS, sCustomStyleFieldBorderRed);
        }
    }

    /**
     * 描述 获取新敏感词列表，去除空行、截取超长行、去除重复行。
     *
     * @param wordsValue 原始敏感词
     * @return 敏感词列表
     */
    private List<String> getNewSensitiveWords(String wordsValue) {
        // 获取敏感词数组
        String[] words = wordsValue.split("\n");
        List<String> listWords = new ArrayList<String>(words.length);
        Collections.addAll(listWords, words);

        ListIterator<String> iterator = listWords.listIterator();
        List<String> listNewWords = new ArrayList<String>(listWords.size());
        while (iterator.hasNext()) {
            String word = iterator.next();
            // Empty lines, such as the one between two consecutive newlines, are dropped and not
            // counted toward the limit.
            if (StringUtils.isNotEmpty(word)) {
                // Truncation happens before the duplicate check, so two lines that share their
                // first 100 characters collapse into one.
                if (word.length() > MAX_LEN_PER_LINE) {
                    word = word.substring(0, MAX_LEN_PER_LINE);
                }
                // 去重保存
                if (!listNewWords.contains(word)) {
                    listNewWords.add(word);
                }
            }
        }
        return listNewWords;
    }

    /**
     * 描述 获取敏感词字符串
     *
     * @param listWords 敏感词列表
     * @return 每行一个敏感词的字符串
     */
    private String getSensitiveWordsString(List<String> listWords) {
        StringBuilder sbNewWords = new StringBuilder();
        for (String newWord : listWords) {
            // A newline follows every word, including the last, which the callers' comparison with
            // the original text depends on.
            sbNewWords.append(String.format("%s%s", newWord, "\n"));
        }
        return sbNewWords.toString();
    }
}
