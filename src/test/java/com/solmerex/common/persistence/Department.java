/*
 * JPA entity with a caller-assigned id and a name, used as the department a Person points to.
 */
package com.solmerex.common.persistence;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class Department {

	@Id
	public Long id;

	public String name;

	public Department() {
	}

	public Department(Long id, String name) {
		this.id = id;
		this.name = name;
	}
}
