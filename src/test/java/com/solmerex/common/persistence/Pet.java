/*
 * Entity for a person's pet; its owner field is the owning side of Person.pets, and the caller
 * assigns the id.
 */
package com.solmerex.common.persistence;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class Pet {

	@Id
	public Long id;

	public String name;

	@ManyToOne
	public Person owner;

	public Pet() {
	}

	public Pet(Long id, String name, Person owner) {
		this.id = id;
		this.name = name;
		this.owner = owner;
	}
}
