/*
 * Entity keyed by a ULID, used to check how ULID ids are generated and which column type stores
 * them.
 */
package com.solmerex.common.persistence;

import com.solmerex.common.types.UserTypeFqcns;
import com.solmerex.common.types.ulid.ULID;
import com.solmerex.common.types.ulid.ULIDType;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

@Entity
public class UlidItem {

	/**
	 * The id comes from the generator registered as ulid with strategy
	 * UserTypeFqcns.ULID_GENERATOR, and is mapped through ULIDType.
	 */
	@Id
	@Type(ULIDType.class)
	@GeneratedValue(generator = "ulid")
	@GenericGenerator(name = "ulid", strategy = UserTypeFqcns.ULID_GENERATOR)
	public ULID id;

	public String label;
}
