/*
 * Holds one result row of a grouped count: a group label with its count. Both values are set once
 * in the constructor, and toString prints both.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

public class AlertGroupCount {
    private String group;
    private int count;

    public AlertGroupCount(String group, int count) {
        this.group = group;
        this.count = count;
    }

    public String getGroup() {
        return group;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "AlertGroupCount{" +
                "group='" + group + '\'' +
                ", count=" + count +
                '}';
    }
}
