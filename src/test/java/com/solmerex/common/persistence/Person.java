/*
 * Entity mixing plain columns, a JTS Point location, a many-to-one department and a one-to-many
 * pet list.
 */
package com.solmerex.common.persistence;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.locationtech.jts.geom.Point;

@Entity
public class Person {

	@Id
	public Long id;

	public String name;

	public Integer age;

	public Date birthDate;

	public Point location;

	@ManyToOne
	public Department department;

	/**
	 * Pet.owner holds the link; this list is the inverse side and starts empty, not null.
	 */
	@OneToMany(mappedBy = "owner")
	public List<Pet> pets = new ArrayList<>();
}
