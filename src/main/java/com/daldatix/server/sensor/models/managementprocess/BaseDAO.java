package com.daldatix.server.sensor.models.managementprocess;

import java.util.List;

/**
 * Generic CRUD contract over entities of type T identified by keys of type K; write operations
 * signal failure through CRUDException.
 */
public interface BaseDAO<K, T> {
    /**
     * Create a new entity
     *
     * @param t The entity to create
     * @return T
     * @throws CRUDException The exception thrown on failure to create the entity
     */
    public T create(T t) throws CRUDException;

    /**
     * Update a entity
     *
     * @param t The entity to update
     * @throws CRUDException The exception thrown on failure to update the entity
     */
    public void update(T t) throws CRUDException;

    /**
     * Deletes a entity
     *
     * @param t The entity to delete
     * @throws CRUDException The exception thrown on failure to delete the entity
     */
    public void delete(T t) throws CRUDException;

    /**
     * Find and return multiple entities that correspond to the offset and limit parameters
     *
     * @return List<T>
     */
    public List<T> findAll(int offset, int limit);

    /**
     * Find and return multiple entities
     *
     * @return List<T>
     */
    public List<T> findAll();

    /**
     * Finds and returns a single entity by an id
     */
    public T findById(K id);


}
