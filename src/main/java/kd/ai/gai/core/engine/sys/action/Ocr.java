/*
 * Runs the bill_ocr system action. It reads the image at file_path from the image file service,
 * then passes the file name and bytes to the ai app's OcrService.billOcr through
 * DispatchServiceHelper and returns that map as is. Any other action name, a blank path or a read
 * error ends in KDBizException.
 */
package kd.ai.gai.core.engine.sys.action;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 系统动作：图片识别。bill_ocr 为单据识别：参数 file_path 是图片在图片文件服务中的路径，图片交平台的识别服务（OcrService）识别
 */
public class Ocr {

    private static final String BILL_OCR = "bill_ocr";

    /**
     * 执行动作，返回识别结果：字段 - 值
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // Action names are matched exactly, including case.
        if (!BILL_OCR.equals(action)) {
            throw new KDBizException(String.format("不支持的动作：%s", action));
        }
        String filePath = params.get("file_path");
        if (StringUtils.isBlank(filePath)) {
            throw new KDBizException("没有要识别的图片。");
        }
        byte[] image;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(filePath)) {
            image = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new KDBizException("图片读取失败：" + e.getMessage());
        }
        // Keeps the text after the last slash. For example, a/b/c.png gives c.png; with no slash,
        // lastIndexOf gives -1 and the whole path is kept.
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        // The cast is unchecked, so a map with other value types would fail only when its entries
        // are read as String.
        return (Map<String, String>) DispatchServiceHelper.invokeBOSService("ai", "OcrService", "billOcr", fileName, image);
    }
}
