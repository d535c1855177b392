/*
 * Shows the chunks of one document. afterBindData reads the repo and file ids passed by the
 * opening form, then lists the matching gai_text_chunk ids into the chunk_info grid, sorted by
 * page id and then order, with sequence numbers starting at 1. Only ids are loaded up front;
 * clicking a row queries that chunk's content_tag and shows it in chunk_content.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GaiRepoShowChunkInfo extends AbstractFormPlugin implements RowClickEventListener {
    private static Log LOGGER = LogFactory.getLog(GaiRepoInfoPlugin.class);
    private static final String chunk_id ="chunkid";
    private static final String chunk_content ="chunk_content";
    private static final String chunk_order = "chunk_order";
    private static final String chunk_info = "chunk_info";
    @Override
    public void registerListener(EventObject e){
        // Registering on the grid is what makes entryRowClick fire.
        EntryGrid entryGrid = this.getView().getControl(chunk_info);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e){
        FormShowParameter parameter = getView().getFormShowParameter();
         Object repoId = parameter.getCustomParam("showRepoId");
         Object fileId = parameter.getCustomParam("showFileId");
         //查询分块信息根据分块排序
         String selectFields = String.join(",", "id","order");
         QFilter filter = new QFilter("repoid", "=", repoId).and("fileid", "=",fileId);
         // The sequence number shown is the row's position in this sorted result, not the stored
         // order value, so numbering runs 1..n across pages.
         String order = String.format("%s,%s ASC ", "pageid","order");
         DynamicObjectCollection chunkInfos = QueryServiceHelper.query("gai_text_chunk", selectFields, new QFilter[]{filter}, order);
         if(Objects.nonNull(chunkInfos) && chunkInfos.size()>0){
            this.getModel().batchCreateNewEntryRow(chunk_info,chunkInfos.size());
             //显示序号
             for(int i=0;i<chunkInfos.size();i++){
                 DynamicObject chunkInfo = chunkInfos.get(i);
                 this.getModel().setValue(chunk_id,chunkInfo.getLong("id"),i);
                 this.getModel().setValue(chunk_order,i+1,i);
             }
            this.getView().updateView(chunk_info);
         }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        Object chunkIdValue = this.getModel().getValue(chunk_id, row);
        // A clicked row without a chunk id is ignored.
        if(chunkIdValue != null){
            long chunkId = (Long) chunkIdValue;
            // The content is fetched per click by chunk id, so only the selected chunk's text is
            // loaded.
            DynamicObject textInfo = QueryServiceHelper.queryOne("gai_text_chunk", "content_tag", new QFilter[]{new QFilter("id", "=", chunkId)});
            this.getModel().setValue(chunk_content,textInfo.getString("content_tag"));
        }
    }
}
