package kd.bos.form.field;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.util.FileNameUtils;

/**
 * Stand-in for the host platform: the edit of a picture field. An image the client uploads goes to the image file
 * service (its name given the extension of its type), and the field's value becomes its URL, posted back as the
 * browser does; a file that is not an image (by its type and its content, read with javax.imageio) is refused.
 */
public class PictureEdit extends Control {
    /** The client uploads a file. */
    public void upload(String name, String type, byte[] content) {
        boolean image;
        try {
            image = type != null && type.startsWith("image/") && ImageIO.read(new ByteArrayInputStream(content)) != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host.FormView form = host.FormView.of(view);
        if (!image) {
            form.send("uploadCancelled", key, "not an image: " + name);
            return;
        }
        String fileName = (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + "." + type.substring(6);
        String url = FileServiceFactory.getImageFileService().upload(FileNameUtils.getBillImageFileName(
                RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), form.getFormId(), fileName), content);
        form.postBack(key, url, 0);
    }
}
