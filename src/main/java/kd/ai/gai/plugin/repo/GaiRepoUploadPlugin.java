/*
 * Backs a popup dialog that collects document attachments and hands them to the form that opened
 * it. Before an upload, a repository opened with type kd_code_gen accepts only files whose type
 * contains json. After an upload, and again on OK, each file is checked against the 50 MB limit
 * through checkFileSize. OK returns the attachment list to the parent and closes the dialog.
 * Cancel removes each uploaded file from the temporary file cache and closes.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description 文档上传插件。（弹窗式）
 */
public class GaiRepoUploadPlugin extends AbstractFormPlugin implements ClickListener, UploadListener, BeforeAttachmentUploadListener{
    private static final String btnok= "btnok";
    private static final String btncancel= "btncancel";
    private static final String file_upload= "file_upload";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static final int file_max_size=50*1024*1024;
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { btnok});
        this.addClickListeners(new String[] { btncancel});
        AttachmentPanel attachmentPanel =this.getView().getControl(file_upload);
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addBeforeUploadListener(this);
    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent e) {
        // The type custom parameter comes from whoever opened this dialog.
        String repoType=this.getView().getFormShowParameter().getCustomParam("type");
        //对代码生成的知识库，进行只允许上传 Json类型的文档。
        boolean codeGen="kd_code_gen".equals(repoType);
        if (codeGen){
            List<Map<String,Object>> attachments=e.getSourceAttachments();
            for(Map<String,Object> attachment:attachments){
                String fileType=(String) attachment.get("type");
                boolean isJson=fileType.contains("json");
                if (!isJson){//不是 json 文件
                    // Each rejected attachment is added to the cancel list; files that pass stay
                    // out of it.
                    e.getCancelAttachments().add(attachment);
                }
            }
            int size=e.getCancelAttachments().size();
            // A single non-JSON file cancels the whole upload batch.
            if (size>0) {
                e.setCancel(true);
                e.setMsg("【知识库-代码生成】上传的文件类型有误，请上传Json类型。");
            }
        }
    }


    @Override
    public void upload(UploadEvent evt) {
        Object[] urls=  evt.getUrls();
        if (Objects.nonNull(urls)&&urls.length>0){
            for (Object url:urls) {
                if (url instanceof LinkedHashMap) {
                    Map<String, Object> attUrl = (Map) url;
                    boolean oversized = !checkFileSize(attUrl);
                    // The flag is ORed, so one oversized entry cancels the upload even if later
                    // entries pass.
                    evt.setCancel(evt.isCancel() || oversized);
                    evt.setCancelMsg("上传的附件文件大于50M,请重新上传");
                }
            }
        }


    }

    /**
     * Returns true when the size is at most the limit, so a file of exactly 52,428,800 bytes
     * passes and 52,428,801 fails.
     */
    private boolean checkFileSize(Map<String,Object> attUrl){

        Integer size=(Integer)attUrl.get("size");
        if (size>file_max_size) {
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void click(EventObject evt) {
        AttachmentPanel panel = this.getControl(file_upload);
        List<Map<String,Object>> files =   panel.getAttachmentData();
        Button button=(Button) evt.getSource();
        String buttonOp=button.getKey();
        // When OK is pressed but the panel returns null, neither branch runs and the dialog stays
        // open.
        if (btnok.equals(buttonOp)&&Objects.nonNull(files)){
            for(Map<String,Object> file:files){
                boolean oversized = !checkFileSize(file);
                if (oversized) {
                    // Returning here keeps the dialog open so the user can replace the oversized
                    // file.
                    this.getView().showTipNotification("上传的附件文件大于50M,请重新上传");
                    return;
                }
            }
            this.getView().returnDataToParent(files);
            this.getView().close();
        }else if (btncancel.equals(buttonOp)){//取消
            if (Objects.nonNull(files)) {
                for(Map<String,Object> file:files){
                    String url = (String)file.get( "url");
                    // Each file is cleared from the temporary cache by its url, because a
                    // cancelled dialog hands nothing back to the parent.
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove( url);
                }
            }
            this.getView().close();
        }
    }
}
