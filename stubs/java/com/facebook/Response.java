package com.facebook;

import com.facebook.model.GraphObject;

/** Stand-in for the Facebook SDK's Response: the Graph object a request answered with. */
public class Response {

	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
