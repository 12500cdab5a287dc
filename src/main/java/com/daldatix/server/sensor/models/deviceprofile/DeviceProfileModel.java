/*
 * Groups a named profile with a set of object uids and a set of DeviceProfileData entries. Both
 * collections are HashSets, so duplicates are dropped; for profiles, a duplicate is any entry with
 * the same name and display name. Getters return new lists, so editing them leaves the model
 * untouched, while the add, remove and set methods change the sets in place. Equality compares the
 * name and both sets regardless of order.
 */
package com.daldatix.server.sensor.models.deviceprofile;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceProfileModel {
    private String profileName = "";
    private Set<String> includedObjectUids = new HashSet<>();
    private Set<DeviceProfileData> includedDeviceProfiles = new HashSet<>();

    public DeviceProfileModel() {
    }

    public DeviceProfileModel(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public List<DeviceProfileData> getIncludedDeviceProfiles() {
        if (includedDeviceProfiles == null) {
            return Collections.emptyList();
        }
        // A copy, so callers can sort or edit the list freely.
        return Lists.newArrayList(includedDeviceProfiles);
    }


    public List<String> getIncludedObjectUids() {
        if (includedObjectUids == null) {
            return null;
        }
        return Lists.newArrayList(includedObjectUids);
    }


    public DeviceProfileData getProfile(String deviceProfileUniqueName) {
        // Linear scan by profile name only, returning null when nothing matches. If several
        // entries share the name but differ in display name, HashSet order decides which one comes
        // back.
        for (DeviceProfileData data : includedDeviceProfiles) {
            if (data.getDeviceProfileName().equals(deviceProfileUniqueName)) {
                return data;
            }
        }
        return null;
    }


    public void setIncludedObjectUids(List<String> uids) {
        // Adds to the uids already held rather than replacing them, unlike
        // setIncludedDeviceProfiles. Passing [a] to a model holding {b} leaves {a, b}.
        includedObjectUids.addAll(uids);
    }

    public boolean addUid(String uid) {
        return includedObjectUids.add(uid);
    }
    public boolean removeUid(String uid) {
        return includedObjectUids.remove(uid);
    }


    public boolean addDeviceProfile(DeviceProfileData profile) {
        // Returns false and keeps the existing entry when one with the same names is present, even
        // if its parameters differ.
        return includedDeviceProfiles.add(profile);
    }
    public boolean removeDeviceProfile(DeviceProfileData profile){
        return includedDeviceProfiles.remove(profile);
    }

    public void setIncludedDeviceProfiles(List<DeviceProfileData> profiles) {
        // Clears first, so the set ends up holding exactly the given profiles, minus name
        // duplicates.
        if(!this.includedDeviceProfiles.isEmpty()){
            this.includedDeviceProfiles.clear();
        }
        this.includedDeviceProfiles.addAll(profiles);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceProfileModel)) return false;

        DeviceProfileModel that = (DeviceProfileModel) o;

        if (this.includedObjectUids != null) {
            if (that.includedObjectUids == null) {
                return false;
            }
            // Equal sizes, plus every element of this set found in that one, means the two sets
            // hold the same members.
            if (this.includedObjectUids.size() != that.includedObjectUids.size()) {
                return false;
            }
            for (String uid : this.includedObjectUids) {
                if (!that.includedObjectUids.contains(uid)) {
                    return false;
                }
            }
        } else {
            // this.includedObjectUids == null
            if (that.includedObjectUids != null) {
                return false;
            }
        }
        if (this.includedDeviceProfiles != null) {
            if (that.includedDeviceProfiles == null) {
                return false;
            }
            if (this.includedDeviceProfiles.size() != that.includedDeviceProfiles.size()) {
                return false;
            }
            for (DeviceProfileData dpdata: this.includedDeviceProfiles) {
                if (!that.includedDeviceProfiles.contains(dpdata)) {
                    return false;
                }
            }
        } else {
            // this.includedDeviceProfiles == null
            if (that.includedDeviceProfiles != null) {
                return false;
            }
        }
        if (profileName != null ? !profileName.equals(that.profileName) : that.profileName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from Set.hashCode, which ignores order, so it agrees with the order-free
        // comparison in equals.
        int result = profileName != null ? profileName.hashCode() : 0;
        result = 31 * result + (includedObjectUids != null ? includedObjectUids.hashCode() : 0);
        result = 31 * result + (includedDeviceProfiles != null ? includedDeviceProfiles.hashCode() : 0);
        return result;
    }
}
