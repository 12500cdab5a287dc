/*
 * Immutable result of checking one automation policy item: a status, display texts,
 * RemediationInfo entries, and AlertItem entries listed under a title. The two factories build
 * results with nothing to show, using empty texts and zero-length arrays and differing only in
 * status. Equality and hashing cover the texts, both lists and the status, but not the policy
 * item.
 */
package com.daldatix.server.sensor.automationpolicy;

import com.daldatix.server.sensor.models.automationpolicy.AutomationPolicyItem;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemidiationProcessInfo {

    /**
     * issuesFound() is true only for ISSUES_FOUND; the other constants and a null status all read
     * as false.
     */
    public enum Status {
        NO_DATA,
        ISSUES_FOUND,
        NO_ISSUES,
        FAILURE
    }

    private final String headline;
    private final String subheadline;
    private final String description;
    private final List<RemediationInfo> remediationInfos;
    private final AutomationPolicyItem automationPolicyItem;
    private final String itemsTitle;
    private final List<AlertItem> itemsToAdd;
    private final Status status;

    /**
     * Arrays.asList gives fixed-size lists backed by the caller's arrays, so later writes to an
     * array show through the getters, and add or remove on those lists throws
     * UnsupportedOperationException.
     */
    public RemidiationProcessInfo(String headline,
                                  String subheadline,
                                  String description,
                                  RemediationInfo[] remediationInfos,
                                  AutomationPolicyItem automationPolicyItem,
                                  String itemsTitle,
                                  AlertItem[] itemsToAdd,
                                  Status status) {
        this.headline = headline;
        this.subheadline = subheadline;
        this.description = description;
        // remediationInfos must be non-null, because Arrays.asList throws NullPointerException on
        // a null array; unlike itemsToAdd, it has no fallback.
        this.remediationInfos = Arrays.asList(remediationInfos);
        this.automationPolicyItem = automationPolicyItem;
        this.itemsTitle = itemsTitle;
        // A null itemsToAdd becomes an empty list, so getItemsToAdd, equals and hashCode never see
        // null here.
        this.itemsToAdd = itemsToAdd != null ? Arrays.asList(itemsToAdd) : new ArrayList<>();
        this.status = status;
    }

    /**
     * equals ignores automationPolicyItem, so two OK results built for different items compare
     * equal.
     */
    public static RemidiationProcessInfo getOkInfo(AutomationPolicyItem automationPolicyItem) {
        return new RemidiationProcessInfo("",
                "",
                "",
                new RemediationInfo[0],
                automationPolicyItem,
                "",
                new AlertItem[0],
                Status.NO_ISSUES);
    }

    /**
     * Same empty shape as getOkInfo but with status NO_DATA, so results from the two factories
     * differ only by status.
     */
    public static RemidiationProcessInfo notEnoughData(AutomationPolicyItem automationPolicyItem) {
        return new RemidiationProcessInfo("",
                "",
                "",
                new RemediationInfo[0],
                automationPolicyItem,
                "",
                new AlertItem[0],
                Status.NO_DATA);
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubheadline() {
        return subheadline;
    }

    public String getDescription() {
        return description;
    }

    public List<RemediationInfo> getRemediationInfos() {
        return remediationInfos;
    }

    public String getItemsTitle() {
        return itemsTitle;
    }

    public List<AlertItem> getItemsToAdd() {
        return itemsToAdd;
    }

    public boolean issuesFound() {
        return status != null && status == Status.ISSUES_FOUND;
    }

    public Status getStatus() {
        return status;
    }

    public AutomationPolicyItem getAutomationPolicyItem() {
        return automationPolicyItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemidiationProcessInfo that = (RemidiationProcessInfo) o;

        // Status is compared by reference because enum constants are singletons. RemediationInfo
        // does not override equals, so the remediation lists match only when they hold the same
        // instances.
        if (status != that.status) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (headline != null ? !headline.equals(that.headline) : that.headline != null) return false;
        if (itemsTitle != null ? !itemsTitle.equals(that.itemsTitle) : that.itemsTitle != null) return false;
        if (!itemsToAdd.equals(that.itemsToAdd)) return false;
        if (!remediationInfos.equals(that.remediationInfos)) return false;
        if (subheadline != null ? !subheadline.equals(that.subheadline) : that.subheadline != null) return false;

        return true;
    }

    /**
     * Hashes the same fields as equals through the 31-multiplier chain, counting a null string or
     * status as 0, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = headline != null ? headline.hashCode() : 0;
        result = 31 * result + (subheadline != null ? subheadline.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + remediationInfos.hashCode();
        result = 31 * result + (itemsTitle != null ? itemsTitle.hashCode() : 0);
        result = 31 * result + itemsToAdd.hashCode();
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }
}
