/*
 * Shows which bill types reference a project. Before binding it reads the projectId custom param
 * and asks BaseDataCheckRefrence for every reference to that bd_project record. References stored
 * in table t_pmas_pro_approval are skipped. The display names of the other entities are joined
 * with commas into quoteinfo, so references from bills named A and B give "A,B".
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.List;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;

/**
 * 项目引用单据
 */
public class ProjectQuotedBillViewPlugin extends AbstractPmasBillPlugin {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId");
		// Without a projectId nothing is queried and quoteinfo keeps its bound value.
		if (projectId != null) {
			// 获取项目引用的单据
			BaseDataCheckRefrence checkRef=new BaseDataCheckRefrence();
			StringBuilder quoteInfo=new StringBuilder();
			List<BaseDataRefenceKey> refList = checkRef.getAllRefs((BasedataEntityType) EntityMetadataCache.getDataEntityType("bd_project"), projectId);
			for(BaseDataRefenceKey refBill:refList) {
				String refEntityKey = refBill.getRefEntityKey();
				String refTable = refBill.getRefTable();
				// 排除项目立项
				if(StringUtils.equals("t_pmas_pro_approval", refTable)) {
					continue;
				}
				MainEntityType dt = EntityMetadataCache.getDataEntityType(refEntityKey);
				String name = dt.getDisplayName().getLocaleValue();
				// A comma goes only between names, never before the first one.
				if(StringUtils.isNotEmpty(quoteInfo)) {
					quoteInfo.append(",");
				}
				quoteInfo.append(name);
			}
			// quoteinfo is set and redrawn only when at least one reference other than the
			// approval was found.
			if(StringUtils.isNotEmpty(quoteInfo)) {
				this.getModel().setValue("quoteinfo", quoteInfo);
				this.getView().updateView("quoteinfo");
			}
		}
	}
}
