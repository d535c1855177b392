/*
 * Changes a control's look at runtime by sending metadata updates to the view, either a fore
 * colour as hex or custom CSS wrapped in a small JSON object and Base64 encoded. appendCustomStyle
 * reads the control's current encoded style, decodes it back to CSS, joins the new text and passes
 * the result to setCustomStyle. Both methods must therefore agree on the same wrapping format.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ColorUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FormPulginUtil {

	   public static void setForeColor(IFormView view,String key,Color color) {
	        HashMap<String,Object> fieldMap = new HashMap<>();
	        // The fc entry carries the colour as a hex string.
	        fieldMap.put("fc",new ColorUtils().toHexFromColor(color));
	        view.updateControlMetadata(key,fieldMap);
	   }
	   
       public static void setCustomStyle(IFormView view,String key,String sCustomStyle) {
		   Map<String, Object> map = new HashMap<String, Object>();
			JSONObject jsonCustomStyle = new JSONObject();
			// The CSS is wrapped as {type:0, content:css} and then UTF-8 Base64 encoded into
			// cstyles; appendCustomStyle decodes this same shape.
			jsonCustomStyle.put("type", 0);
			jsonCustomStyle.put("content", sCustomStyle);
			byte[] bytes = Base64.getEncoder().encode(jsonCustomStyle.toJSONString().getBytes(StandardCharsets.UTF_8));
			String sCustomStyleBase64 = new String(bytes, StandardCharsets.UTF_8);
			map.put("cstyles", sCustomStyleBase64);
			// 更新控件的样式
			view.updateControlMetadata(key, map);
	   }
	   
	   public static void appendCustomStyle(IFormView view,String key,String sCustomStyle) {
		   //如果要增加的字符为空字符串，则不进行修改
		    if(StringUtils.isEmpty(sCustomStyle)) return;
		    //首先获取旧的自定义样式
		    Control container = view.getControl(key);
		    // The stored value is in the Base64 form written by setCustomStyle.
		    String sOldCustomStyle_Encoded = container.getCustomeStyles();
		    //设置解码后旧的css为空字符串
		    String sOldCustomStyle="";
		    //如果旧的自定义样式不为空，则先解码，并获取sOldCustomStyle值
		    if(StringUtils.isNotEmpty(sOldCustomStyle_Encoded)) {
		    	//解码的json中content即为真是旧的自定义样式
		    	String sOldCustomStyle_Decoded = new String(Base64.getDecoder().decode(sOldCustomStyle_Encoded), StandardCharsets.UTF_8);
		    	JSONObject jsonCustomStyle = JSON.parseObject(sOldCustomStyle_Decoded);
		    	// content holds the CSS; new text is appended with no separator, e.g. "a:1;" plus
		    	// "b:2;" gives "a:1;b:2;".
		    	sOldCustomStyle=jsonCustomStyle.getString("content");
		    }
		    //在旧的自定义sOldCustomStyle基础上增加sCustomStyle
		    sCustomStyle = sOldCustomStyle + sCustomStyle;
		    //调用setCustomStyle
		    setCustomStyle (view, key, sCustomStyle);
	   }
	   
	   
    
	
}
