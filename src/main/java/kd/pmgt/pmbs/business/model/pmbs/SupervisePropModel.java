/*
 * Mutable holder for one key-property setting: an id, a sysBill reference, a propDesc text and a
 * condition string. Each field has a plain getter and setter with no validation or defaults, so
 * any of them can be null.
 */
package kd.pmgt.pmbs.business.model.pmbs;

/**
 * 监理关键属性配置模型
 */
public class SupervisePropModel {

    private Long id;
    private String sysBill;
    private String propDesc;
    private String condition;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSysBill() {
        return sysBill;
    }

    public void setSysBill(String sysBill) {
        this.sysBill = sysBill;
    }

    public String getPropDesc() {
        return propDesc;
    }

    public void setPropDesc(String propDesc) {
        this.propDesc = propDesc;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
