/*
 * Adds form fields to the container dynamicfieldincontainer at runtime. Their definitions travel
 * as a JSON array string in the custom param cache_dynamic_field_info. Each element is a map with
 * fieldkey, fieldtype and fieldvalue, and optionally "<fieldkey>_groupId". The work is split
 * across the form life cycle: loadCustomControlMetas sends client metadata for the fields;
 * getEntityType registers matching properties on a cloned entity type; beforeBindData adds runtime
 * controls and indexes them; onGetControl supplies control objects; afterBindData sets the enable
 * state. Each value change is written back into the JSON, which is stored in the page cache, this
 * form's show parameter and the parent view's show parameter.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.pmgt.pmas.business.helper.ProjectDynamicFieldHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class ProjectDynamicFieldInContainerPlugin extends AbstractPmasBillPlugin implements ClickListener,BeforeF7SelectListener, UploadListener{
	/**
	 * Control key of the host container, used for the metadata sent in loadCustomControlMetas and
	 * for the container that beforeBindData looks up.
	 */
	private static final String KEY_MYFIELDCONTAINER="dynamicfieldincontainer";
	/**
	 * Appended to a field key to find its group id; field "f1" reads its group from the map key
	 * "f1_groupId".
	 */
	private static final String GROUPID_SUBFIX_KEY="_groupId";
	private static final String BOS_ASSISTANT_KEY = "bos_assistantdata_detail";
	/**
	 * Key under which the field definition JSON is kept, both as a custom param and in the page
	 * cache.
	 */
	private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
	
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    
    @Override 
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Field definitions are read from the show parameter carried by the event, not from the
        // view.
        FormShowParameter source = (FormShowParameter)e.getSource();
        FlexPanelAp headAp = createDynamicPanel(source);
        Map<String, Object> mapHead = new HashMap<String, Object>();
        mapHead.put("id", KEY_MYFIELDCONTAINER);
        // The panel has a key only when at least one field definition exists. Otherwise the
        // container entry is sent with just its id and no items.
        if(headAp.getKey() != null){
        	 mapHead.put("items", headAp.createControl().get("items"));
        }
        e.getItems().add(mapHead);
    }

	private FlexPanelAp createDynamicPanel(FormShowParameter source) {
		// The panel gets the key "headAp" whenever definitions exist, even if the helper returns
		// null for every field and nothing is added.
		List<HashMap<String,String>> dynamicFieldCollects = getAllField(source);
        FlexPanelAp headPanelAp = new FlexPanelAp();
        if(dynamicFieldCollects.size() > 0){
        	headPanelAp.setKey("headAp");
	        for (int i = 0; i <= dynamicFieldCollects.size()-1; i++) {
				 HashMap<String,String> field = dynamicFieldCollects.get(i);
				 FieldAp dynamicField = ProjectDynamicFieldHelper.createDynamicField(field);
	             if(dynamicField!=null) {
	            	 headPanelAp.getItems().add(dynamicField);
	             }
			}
        }
		return headPanelAp;
	}
	 
	/**
	 * The entity type is cloned so that the dynamic properties are registered on a copy, leaving
	 * the original entity type unchanged. A CloneNotSupportedException is rethrown as a
	 * KDException.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        }
        catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        //新实体注册动态属性
        ProjectDynamicFieldHelper.registDynamicProps(newMainType, getView());
        e.setNewEntityType(newMainType);
	}
	
	 @Override
	 public void createNewData(BizDataEventArgs e) {
	        super.createNewData(e);
	 }
	 
	 @Override 
	public void beforeBindData(EventObject e) {
		// A null source makes getAllField read the definitions from this view's own show
		// parameter.
		FlexPanelAp dynamicPanel = createDynamicPanel(null);
        Container myFldPanel = this.getView().getControl(KEY_MYFIELDCONTAINER);
        //动态添加到当前某个容器下面
		if(dynamicPanel.getKey() != null){
			// The temporary panel is only a builder; its runtime child controls are moved into the
			// real container.
			myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());

		}
        //对自定义容器内的控件建立索引
        this.getView().createControlIndex(myFldPanel.getItems());
	}
	 
	@Override /*动态设置控件属性*/
	public void onGetControl(OnGetControlArgs e) {
		// The JSON is parsed again on every call. A control is set only when the requested key
		// equals a dynamic field key.
		List<HashMap<String,String>> allField = getAllField(null);
		if(allField.size() > 0){
			for(int i = 0; i <= allField.size()-1;i++){
				HashMap<String, String> field = allField.get(i);
				String fieldkey = field.get("fieldkey");
				String type = field.get("fieldtype");
				Object groupid = field.get(fieldkey+GROUPID_SUBFIX_KEY);
				if(StringUtils.equals(fieldkey, e.getKey())){
					// The group id is passed as a string, or null when the definition has no
					// "<fieldkey>_groupId" entry.
					Control control = ProjectDynamicFieldHelper.getFieldControl(fieldkey, type,groupid==null?null:groupid.toString(),getView());
					 e.setControl(control);
				}
			}
		}
	}

	/**
	 * Returns an empty list when the custom param is missing or empty. Each JSON value is copied
	 * with getString, so numbers are kept as their text.
	 */
	private List<HashMap<String, String>> getAllField(FormShowParameter source) {
		List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		String info = null;
		if(source != null){
			info =  (String) source.getCustomParams().get(CACHE_DYNAMIC_FIELD_INFO);
		}else{
			info =  (String) this.getView().getFormShowParameter().getCustomParams().get(CACHE_DYNAMIC_FIELD_INFO);
		}
		if(StringUtils.isNotEmpty(info)){
			JSONArray fieldArray = (JSONArray) JSONArray.parse(info);
			result = new ArrayList<HashMap<String, String>>(10);
			for(int i = 0; i <= fieldArray.size()-1;i++){
				JSONObject o = (JSONObject) fieldArray.get(i);
				HashMap<String, String> temp = new HashMap<String,String>();
		        for (String key : o.keySet()) {
		        	temp.put(key, o.getString(key));
		        } 
				result.add(temp);
			}
		}
		return result;
	}
	 
	@Override  
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ProjectDynamicFieldHelper.embarassDynamicFlexView(getView());
		updateDynamicEnable();
	}
	
	/**
	 * 更新编辑界面动态属性的可用性
	 */
	private void updateDynamicEnable(){
		// Boolean.valueOf gives true only for "true" in any letter case. A missing field_enable
		// param therefore disables every dynamic field.
		String fieldEnable = getView().getFormShowParameter().getCustomParam("field_enable");
		List<HashMap<String, String>> allField = getAllField(null);
		
		for(HashMap<String , String> map : allField ){
			this.getView().setEnable(Boolean.valueOf(fieldEnable), new String[]{map.get("fieldkey")});
		}
	}
	
	
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String name = e.getProperty().getName();
		
		//新值为null时，清空辅助资料字段的缓存值
		if(e.getChangeSet()[0].getNewValue() == null){
			 // The helper supplies the current definition JSON from the view or the page cache.
			 String info = ProjectDynamicFieldHelper.getFieldInfoCache(getView(),getPageCache());
			 
			 JSONArray fieldArray = (JSONArray) JSONArray.parse(info);
			 List<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>(10);
			 boolean isNeedUpdateCache = false;
			 for(int i = 0; i <= fieldArray.size()-1;i++){
				JSONObject o = (JSONObject) fieldArray.get(i);
				HashMap<String, String> temp = new HashMap<String,String>();
			    for (String key : o.keySet()) {
			        temp.put(key, o.getString(key));
			    } 
			    
			    String fieldType = temp.get("fieldtype");
			    if(temp.get("fieldkey").equals(name) && FieldTypeEnum.ASSISTDATATYPE.getValue().equals(fieldType)){
			    	isNeedUpdateCache = true;
			    	temp.put("fieldvalue", null);
			    }
				result.add(temp);
			 }
			 if(isNeedUpdateCache){
				 String fieldinfo = JSONObject.toJSONString(result);
				 this.getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
				 // The JSON is written to the page cache and this form's show parameter, and
				 // cacheFormShowParameter keeps it. It is also written to the parent view's show
				 // parameter so the parent can read the entered values.
				 this.getView().getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
				 this.getView().cacheFormShowParameter();
				
				 this.getView().getParentView().getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
				 this.getView().getParentView().cacheFormShowParameter();
			 }
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		
		 // Every property change rewrites the whole JSON, even for fields that are not dynamic;
		 // only the entry whose fieldkey matches gets a new fieldvalue.
		 String info = ProjectDynamicFieldHelper.getFieldInfoCache(getView(),getPageCache());
		 JSONArray fieldArray = (JSONArray) JSONArray.parse(info);
		 List<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>(10);
		 for(int i = 0; i <= fieldArray.size()-1;i++){
			JSONObject o = (JSONObject) fieldArray.get(i);
			HashMap<String, String> temp = new HashMap<String,String>();
		    for (String key : o.keySet()) {
		        temp.put(key, o.getString(key));
		    } 
		    
		    String fieldType = temp.get("fieldtype");
		    if(temp.get("fieldkey").equals(name)){
		    	// The helper turns the new value into text according to the field type before it
		    	// is stored.
		    	temp.put("fieldvalue", ProjectDynamicFieldHelper.convertDynamicFieldToString(newValue,fieldType));
		    }
			result.add(temp);
		 }
		 String fieldinfo = JSONObject.toJSONString(result);
		 this.getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
		 this.getView().getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
		 this.getView().cacheFormShowParameter();
		
		 // Keeps the parent's copy of the definitions current, as in beforePropertyChanged.
		 this.getView().getParentView().getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
		 this.getView().getParentView().cacheFormShowParameter();
	}
 
}
