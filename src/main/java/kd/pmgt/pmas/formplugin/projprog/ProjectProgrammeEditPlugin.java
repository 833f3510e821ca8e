/*
 * Runs on the project programme bill form and handles three jobs: building an adjusted version
 * when the form opens as a copy, locking fields on adjusted versions, and voiding a bill with a
 * recorded reason. For a copy, beforeBindData reads the custom params that the list plugin sets,
 * then fills in the version, the link to the root bill, the name, a new id and the copied
 * attachments. Voiding happens in two steps. A successful invalidbar opens the reason dialog, and
 * closedCallBack saves the reason and then invokes invalid. beforeDoOperation stops validbar on
 * any bill that is not the newest version of its chain.
 */
package kd.pmgt.pmas.formplugin.projprog;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * pmas_projectprogramme form编辑插件
 */
public class ProjectProgrammeEditPlugin extends AbstractPmasBillPlugin {

  /**
   * invalidbar is the operation whose success opens the reason dialog, and the bill is actually
   * voided later by the separate invalid operation. CANCAL_FORM serves as both the dialog's form
   * id and the callback action id.
   */
  private static final String OPERATE_INVALID = "invalidbar";
  private static final String OPERATE_VALIDBAR = "validbar";
  private static final String CANCAL_FORM = "pmas_cancelinformation";
  private static final String INVOKEOPER = "invokeOper";
  private static final String PARENTID = "parentBillId";
  private static final String ATTACHMENTPANEL = "attachmentpanel";

  /**
   * 获取父单据id, 如果不为空则复制父单据单据名称并+1
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // Both params come from the list plugin's beforeShowBill when a bill is copied. A bill opened
    // normally carries neither, so nothing below runs.
    String key = this.getView().getFormShowParameter().getCustomParam(INVOKEOPER);
    Object parentBill = this.getView().getFormShowParameter().getCustomParam(PARENTID);
    if (key != null) {
      if (StringUtils.equals(key, "copy")) {
        if (parentBill != null) {
          // At this point the model still holds the copied bill's version, so copying a version 2
          // bill gives 3. parentBill is always the chain's first version, so if its billname is
          // "A" the new name becomes "A3", and relationprog points every adjustment at that same
          // root.
          BigDecimal version = (BigDecimal) getModel().getValue("version");
          BigDecimal newVersion = version.add(BigDecimal.ONE);
          DynamicObject adjust = BusinessDataServiceHelper.loadSingle(parentBill,
              "pmas_projectprogramme");
          String name = adjust.getString("billname") + newVersion;
          getModel().setValue("version", newVersion);
          getModel().setValue("relationprog", adjust);
          getModel().setValue("billname", name);
          // 为调整版单据生成新的ID
          getModel().setValue("id", ORM.create().genLongId(getModel().getDataEntityType()));

          // 附件
          String sourceBillFormId = adjust.getDynamicObjectType().toString();
          Object sourceBillId = adjust.getPkValue();
          String destinationFormId = this.getView().getFormShowParameter().getFormId();
          // The pk is read after the new id has been set above, so the attachments go to the new
          // version and the source bill keeps its own.
          Object destinationBillId = this.getModel().getDataEntity().getPkValue();
          FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId,
              ATTACHMENTPANEL, destinationFormId,
              destinationBillId, ATTACHMENTPANEL);

        }
      }
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    BigDecimal version = (BigDecimal) getModel().getValue("version");
    // A version above 1 marks an adjustment. It keeps the root's programme type, project and
    // organisations, and its link to the root is shown. A first version hides the link.
    if (version.compareTo(BigDecimal.ONE) > 0) {
      // 调整版单据，不可修改方案类型、项目及组织
      getView().setEnable(Boolean.FALSE, new String[]{"programmetype"});
      getView().setVisible(Boolean.TRUE, new String[]{"relationprog"});
      getView().setEnable(Boolean.FALSE, new String[]{"project"});
      getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
      getView().setEnable(Boolean.FALSE, new String[]{"org"});
    } else {
      getView().setVisible(Boolean.FALSE, new String[]{"relationprog"});
      getView().setEnable(Boolean.TRUE, new String[]{"programmetype"});
      getView().setEnable(Boolean.TRUE, new String[]{"project"});
      getView().setEnable(Boolean.TRUE, new String[]{"org"});
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    // Reversing a void is allowed only on the newest version of a chain. Without this check, an
    // older version could become valid again next to its adjustment.
    if (OPERATE_VALIDBAR.equals(operateKey)) {
      Object pkValue = getModel().getDataEntity().getPkValue();
      DynamicObject relaObject = (DynamicObject) getModel().getValue("relationprog");
      // A root bill, which has no relationprog, is blocked as soon as any bill points at it,
      // meaning it has been adjusted.
      if (relaObject == null) {
        QFilter filter = new QFilter("relationprog", "=", pkValue);
        DynamicObject[] adjustObjs = QueryDataServiceUtils
            .loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter});
        if (adjustObjs.length > 0) {
          this.getView().showTipNotification(ResManager.loadKDString("项目方案已调整，请勿反作废。如有需要，请操作最新版本。",
              "ProjectProgrammeEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
          args.setCancel(true);
        }
      } else {
        // An adjustment passes only if it has the highest version among the bills sharing its
        // root. With versions 2 and 3 under the same root, only 3 passes. The root itself is not
        // returned by this query.
        QFilter filter = new QFilter("relationprog", "=", relaObject.getPkValue());
        DynamicObject[] adjustObjs = QueryDataServiceUtils
            .loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter}, "version desc");
        if (adjustObjs.length > 0 && !pkValue.equals(adjustObjs[0].getPkValue())) {
          this.getView().showTipNotification(ResManager.loadKDString("项目方案已调整，请勿反作废。如有需要，请操作最新版本。",
              "ProjectProgrammeEditPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
          args.setCancel(true);
        }
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    // 获取你点击按钮的信息
    FormOperate formOperate = (FormOperate) args.getSource();
    String key = formOperate.getOperateKey();
    // 点击 作废 的时候
    if (StringUtils.equals(OPERATE_INVALID, key)) {
      // 这一步就是判断作废操作是否成功
      if (null != args.getOperationResult()) {
        if (args.getOperationResult().isSuccess()) {
          // 获取更改的数据
          String billStatus = (String) getModel().getValue("billstatus");
          String progstatus = (String) getModel().getValue("progstatus");
          if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())
              && StringUtils.equals(progstatus, ProjValidEnum.VALID.getValue())) {
            FormShowParameter param = new FormShowParameter();
            // 弹层打开方式
            param.getOpenStyle().setShowType(ShowType.Modal);
            // 被打开的弹层FormMetadata唯一标识
            param.setFormId(CANCAL_FORM);
            // 弹层被关闭回传参数
            param.setCloseCallBack(new CloseCallBack(this, CANCAL_FORM));
            // 打开弹层
            this.getView().showForm(param);
          }
        }
      }
    }
  }

  /**
   * 获得参数 更新到页面
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String key = closedCallBackEvent.getActionId();
    Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
    // Return data is null when the dialog closes without values, and then nothing is saved or
    // voided. The reason fields are saved before invalid runs, so the void acts on the stored
    // record. updateView then refreshes the operator field on screen.
    if (StringUtils.equals(CANCAL_FORM, key)) {
      if (returnData != null) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        dataEntity.set("operationdate", returnData.get("operationdate"));
        dataEntity.set("opinion", returnData.get("opinion"));
        dataEntity.set("operator", returnData.get("operator"));
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        this.getView().invokeOperation("invalid");
        this.getView().updateView("operator");

      }
    }
  }
}
