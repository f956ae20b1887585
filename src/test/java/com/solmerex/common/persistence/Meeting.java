/*
 * Entity whose OffsetDateTime column goes through OffsetDateTimeJavaType, so a stored start time
 * can be checked for keeping its instant; the id is generated.
 */
package com.solmerex.common.persistence;

import com.solmerex.common.types.offsetDateTime.OffsetDateTimeJavaType;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.OffsetDateTime;

import org.hibernate.annotations.JavaType;

@Entity
public class Meeting {

	@Id
	@GeneratedValue
	public Long id;

	@JavaType(OffsetDateTimeJavaType.class)
	public OffsetDateTime startsAt;
}
