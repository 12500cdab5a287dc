package com.daldatix.server.sensor.models.deviceprofile;

import java.util.List;

/**
 * Persistence contract for device profile models, keyed by uuid.
 */
public interface DeviceProfileDao {
    /**
     * Store a device profile
     *
     * @param deviceProfileModel deviceProfileModel to insert into db
     */
    void storeDeviceProfile(DeviceProfileModel deviceProfileModel);

    /**
     * Fetch a device profile by its uuid
     *
     * @param uuid uuid of object to fetch
     */
    DeviceProfileModel fetchDeviceProfile(String uuid);

    /**
     * Delete a device profile by its uuid
     *
     * @param uuid uuid of object to delete
     */
    void deleteDeviceProfile(String uuid);


    /**
     * Fetch a list of all available device profiles
     *
     * @return List of DeviceProfileModel
     */
    List<DeviceProfileModel> fetchProfiles();


    /**
     * Purge all device profiles from db
     */
    void purgeAll();

    /**
     * Remove a device from all device profiles
     */
    void removeDevice(String deviceId);
}
