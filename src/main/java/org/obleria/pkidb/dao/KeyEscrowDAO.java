/*
 * Reads and inserts key escrow rows through Jdbi SQL objects, with rows mapped onto KeyEscrowDTO
 * by column name.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.KeyEscrowDTO;

@RegisterBeanMapper(KeyEscrowDTO.class)
public interface KeyEscrowDAO {

	/**
	 * A key is found by the pair of signer id and key id; the key id is bound as a binary
	 * parameter.
	 */
	@SqlQuery("SELECT * FROM keyescrow WHERE signer_id = :signerId AND key_id = :keyId")
	KeyEscrowDTO getKeyEscrowBySignerAndKeyId(@Bind("signerId") Long signerId, @Bind("keyId") byte[] keyId);

	/**
	 * The bean's id is not listed, so any value set in it is ignored by this insert.
	 */
	@SqlUpdate("INSERT INTO keyescrow (signer_id, key_id, name, export_chain, wrapped_key) "
			+ "VALUES (:signerId, :keyId, :name, :exportChain, :wrappedKey)")
	void create(@BindBean KeyEscrowDTO dto);
}
