/*
 * Plain bean carrying the parameters of one monitor query, with no checks, and every field starts
 * null. In MonitorServiceTest, startTime is an ISO-8601 instant and interval is the window length
 * in milliseconds, 60000 for one minute.
 */
package com.ai.bss.monitor.dto;

public class QueryMonitorDTO {

    private String startTime;

    private Long interval;

    /**
     * The tests expect a value here to replace the _field entry of each returned row.
     */
    private String fieldName;

    /**
     * Per the tests, true turns a mean of 87.5 into 100 - 87.5, shown as "12.50%", while
     * transferFlag shows it as "87.50%".
     */
    private Boolean negativeFlag;

    private Boolean transferFlag;

    /**
     * With unit "GB" and ratio 3, the tests expect 87.5 / 3 rounded to "29.17GB".
     */
    private Integer zoomRatio;

    private String unit;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Long getInterval() {
        return interval;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Boolean getNegativeFlag() {
        return negativeFlag;
    }

    public void setNegativeFlag(Boolean negativeFlag) {
        this.negativeFlag = negativeFlag;
    }

    public Boolean getTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(Boolean transferFlag) {
        this.transferFlag = transferFlag;
    }

    public Integer getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(Integer zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
