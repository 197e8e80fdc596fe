/*
 * Declares the operations each file or folder DAO offers: persist, update and delete, which throw
 * SQLException, plus two queries that return lists.
 */
package br.org.mivofen.smartcleanup.model.persistence.dao;

import br.org.mivofen.smartcleanup.model.AbstractFile;

import java.sql.SQLException;
import java.util.List;

public interface IGenericDAO<T extends AbstractFile> {

   public void persist(T object) throws SQLException;

    public void update(T object) throws SQLException;

    public void delete(T object) throws SQLException;

    public List<T> getAllPersistedObjects();

    public List<T> getPersistedObjectByPath(String value);
}
