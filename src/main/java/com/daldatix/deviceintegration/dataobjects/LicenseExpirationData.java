/*
 * Holds a license's type, an optional expiration time and an active flag, all fixed at
 * construction. A null expiration time becomes an absent Guava Optional, and the two-argument
 * constructor marks the license active.
 */
package com.daldatix.deviceintegration.dataobjects;

import com.google.common.base.Optional;

import org.joda.time.DateTime;

public class LicenseExpirationData {
    private LicenseType licenseType;
    private Optional<DateTime> expirationTime;
    /**
     * Both constructors overwrite this initial value, and the three-argument one may store null.
     */
    private Boolean active = true;

    public LicenseExpirationData(LicenseType licenseType, DateTime expirationTime, Boolean active) {
        this.licenseType = licenseType;
        this.expirationTime = Optional.fromNullable(expirationTime);
        this.active = active;
    }
    public LicenseExpirationData(LicenseType licenseType, DateTime expirationTime) {
        this.licenseType = licenseType;
        this.expirationTime = Optional.fromNullable(expirationTime);
        this.active = true;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public Optional<DateTime> getExpirationTime() {
        return expirationTime;
    }

    public Boolean isActive() {
        return active;
    }

    public enum LicenseType {
        PERMANENT, TIME_LIMITED
    }
}
