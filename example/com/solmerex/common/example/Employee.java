package com.solmerex.common.example;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Date;

/**
 * The example's own entity, queried by QueryExample. An employee may have a manager, who is an
 * employee too.
 */
@Entity
public class Employee {

	@Id
	private Long id;

	private String name;

	private Integer age;

	private Date hiredAt;

	@ManyToOne
	private Employee manager;
}
