package com.google.android.gms.plus.model.people;

import java.util.List;

/** Stand-in for the Google+ PersonBuffer: a list of people. */
public class PersonBuffer {

	private final List<Person> people;

	public PersonBuffer(List<Person> people) {
		this.people = people;
	}

	public int getCount() {
		return people.size();
	}

	public Person get(int index) {
		return people.get(index);
	}

	/** The list holds no outside resource, so there is nothing to release. */
	public void close() {
	}
}
