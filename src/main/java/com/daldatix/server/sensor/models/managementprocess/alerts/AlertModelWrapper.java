/*
 * Presents a Scala alert model through Java getters. Optional values become empty strings or
 * java.util.Optional, and Scala sequences are wrapped as Java lists with JavaConversions.
 * Timestamps are turned into millisecond values via getMillis. The wrapper holds only the model
 * and reads it on every call, so nothing is cached.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import com.google.common.collect.Lists;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItems;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertModel;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertNote;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import scala.collection.JavaConversions;

public class AlertModelWrapper {

    private final AlertModel alert;

    public AlertModelWrapper(AlertModel alert) {
        this.alert = alert;
    }

    public String getDomainName() {
        // An absent domain yields an empty string rather than null; getSubHeadline follows the
        // same rule.
        if (this.alert.domain().isDefined()) {
            return this.alert.domain().get();
        }
        return "";
    }

    public Integer getAlertId() {
        // scala.Int.unbox is a compiler intrinsic that throws when called from Java; the value is a boxed Integer.
        return (Integer) this.alert.alertId().get();
    }

    public List<AlertBlock> getAlertBlocks() {
        // Wraps the Scala sequence as a Java list, built anew on each call.
        return JavaConversions.seqAsJavaList(alert.alertBlocks());
    }

    public String getHeadline() {
        return alert.headline();
    }

    public String getSubHeadline() {
        if (this.alert.subHeadline().isDefined()) {
            return this.alert.subHeadline().get();
        }
        return "";
    }

    public List<AlertItems> getIncludedAlertItems() {
        List<AlertItems> items = Lists.newArrayList();

        final List<AlertBlock> blocks = JavaConversions.seqAsJavaList(alert.alertBlocks());
        for (AlertBlock block : blocks) {
            // Both checks must pass: the block type must be ITEMS and the object must be an
            // ItemsAlertBlock, since only that class offers items(). Each such block gives one
            // AlertItems holding its header and items.
            if (block.blockType().equals(AlertBlockType.ITEMS) && block instanceof ItemsAlertBlock) {
                items.add(new AlertItems(block.header(), JavaConversions.seqAsJavaList(((ItemsAlertBlock) block).items())));
            }
        }

        return items;
    }

    public List<AlertItem> getIncludedAlertItemsFlat() {
        // Concatenates the items of every ITEMS block in block order, so blocks with [a, b] and
        // [c] give [a, b, c].
        return this.getIncludedAlertItems().stream().map(AlertItems::getItems)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public Optional<Long> getConfigurationSet() {
        Optional<Long> value = Optional.empty();
        if (this.alert.configurationSetId().isDefined()) {
            // The Scala value is cast to Long; an undefined configuration set gives
            // Optional.empty().
            value = Optional.of((Long) this.alert.configurationSetId().get());
        }
        return value;
    }

    public AlertSeverity getAlertSeverity() {
        return alert.severity();
    }

    public long getCreationDate() {
        return alert.createdAt().getMillis();
    }

    public long getLastModifiedDate() {
        return alert.updatedAt().getMillis();
    }

    public String getDescription() {
        return alert.getAlertBody();
    }

    public String getLastAssociatedModelName() {
        // Returns the same value as getAssociatedModelId: both give the associated device id.
        return alert.associatedDeviceId();
    }

    public String getAssociatedAutomationPolicyItemId() {
        return alert.uniqueIdentifier();
    }

    public boolean isResolved() {
        return this.alert.isResolved();
    }

    public boolean isAcked() {
        return this.alert.isAcked();
    }

    public String getAssociatedModelId() {
        return this.alert.associatedDeviceId();
    }

    public AlertType getAlertType() {
        return this.alert.alertType();
    }

    public String getUid() {
        // Like getAlertId, this calls get() with no isDefined check, so it relies on the id being
        // present.
        return this.alert.id().get();
    }

    public List<AlertNote> getNotes() {
        return JavaConversions.seqAsJavaList(this.alert.notes());
    }

    public Long getLastRevalidatedDate() {
        // The millisecond value is autoboxed to Long.
        return this.alert.revalidatedAt().getMillis();
    }

}
