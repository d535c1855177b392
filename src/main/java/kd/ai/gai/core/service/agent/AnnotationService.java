/*
 * Opens the form that an answer annotation points at in a new main tab, either showing an existing
 * record in view status or opening a blank form.
 */
package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;

/**
 * 回答中的标注
 */
public class AnnotationService {

    private AnnotationService() {
    }

    /**
     * 打开标注的表单：有数据 id 时打开该数据，否则打开新表单
     */
    public static void showFormByAnnotation(IFormView view, FormAnnotation annotation) {
        FormShowParameter parameter;
        if (StringUtils.isNotEmpty(annotation.getPkId())) {
            BillShowParameter bill = new BillShowParameter();
            // The pkId text must be numeric, or Long.valueOf throws NumberFormatException; VIEW
            // status shows the record without editing.
            bill.setPkId(Long.valueOf(annotation.getPkId()));
            bill.setStatus(OperationStatus.VIEW);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        // Form id and caption apply to both kinds of show parameter.
        parameter.setFormId(annotation.getFormId());
        parameter.setCaption(annotation.getCaption());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
