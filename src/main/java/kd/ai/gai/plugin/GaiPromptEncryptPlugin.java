/*
 * Encrypts a stored prompt. Choosing a prompt fills the plain-text field, showing a placeholder if
 * it is already encrypted, and clears the cipher field. The OK button runs check, then encrypt:
 * encrypt turns the prompt into ciphertext and shows it. If prompt_replace is ticked, encrypt also
 * writes the ciphertext into the gai_prompt record and marks it preset and encrypted. The exit
 * button closes the view.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.util.Encrypt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiPromptEncryptPlugin extends AbstractFormPlugin {
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_PROMPT_TEXT = "prompttext";
    private static final String KEY_CIPHER_TEXT = "ciphertext";
    private static final String KEY_CANCEL = "exit";
    private static final String KEY_OK = "ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Routes the exit and OK buttons to click.
        this.addClickListeners(KEY_CANCEL, KEY_OK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only a change of the prompt field is handled. Clearing it leaves both text fields as
        // they were.
        if (KEY_PROMPT.equals(propertyName)) {
            DynamicObject prompt = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
            if (prompt != null) {
                // The text is the "prompt" property of the chosen record. An already encrypted
                // record shows a fixed notice in place of its text.
                String text = prompt.getString(KEY_PROMPT);
                String cipherText = "";
                boolean isEncrypted = prompt.getBoolean("isencrypted");
                if (isEncrypted) {
                    text = "该提示词已被加密";
                }
                this.getModel().setValue(KEY_PROMPT_TEXT, text);
                this.getModel().setValue(KEY_CIPHER_TEXT, cipherText);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_CANCEL:
                this.getView().close();
                break;
            case KEY_OK:
                // Encryption runs only when check passes.
                if (this.check()) {
                    encrypt();
                }
                break;
            default:
                break;
        }
    }

    private void encrypt() {
        Boolean replace = (Boolean) this.getModel().getValue("prompt_replace");

        DynamicObject promptObj = (DynamicObject) this.getModel().getValue(KEY_PROMPT);

        // The full prompt is loaded by its primary key and encrypted as a whole. The result
        // replaces both the prompt and prompt_tag columns of the stored record.
        Prompt prompt = PromptService.getById((long) promptObj.getPkValue());
        String ciphertext = Encrypt.encrypt(prompt);

        DynamicObject  storedPrompt = BusinessDataServiceHelper.loadSingle(promptObj.getPkValue(), "gai_prompt");
        if (storedPrompt != null) {
            storedPrompt.set("prompt", ciphertext);
            storedPrompt.set("prompt_tag", ciphertext);
            storedPrompt.set("ispreset", true);
            storedPrompt.set("isencrypted", true);
        }

        this.getModel().setValue(KEY_CIPHER_TEXT, ciphertext);
        // The record is saved, and the text field switched to the encrypted notice, only when
        // prompt_replace is ticked; otherwise only the cipher field changes.
        if (replace) {
            SaveServiceHelper.save(new DynamicObject[]{storedPrompt});
            this.getModel().setValue(KEY_PROMPT_TEXT, "该提示词已被加密");
        }
    }

    private boolean check() {
        // Checks run in order: a prompt is selected, its text is not blank, and it is not already
        // encrypted. The first failure shows a tip and stops.
        DynamicObject prompt = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
        if (prompt == null) {
            this.getView().showTipNotification("请选择GPT提示。");
            return false;
        }
        String text = (String) this.getModel().getValue(KEY_PROMPT_TEXT);
        if (StringUtils.isBlank(text)) {
            this.getView().showTipNotification("GPT提示的提示词为空，无需加密。");
            return false;
        }

        boolean isEncrypted = prompt.getBoolean("isencrypted");
        if (isEncrypted) {
            this.getView().showTipNotification("GPT提示的提示词已加密，无需加密。");
            return false;
        }
        return true;
    }
}
