/*
 * A TextTableInputFormat subclass whose constructor throws java.lang.Error, so no instance can be
 * created and none of its formatRowResult overloads or Document helpers ever run. Each method body
 * likewise only throws Error with a fixed message.
 */
package org.solrarix.hadoop.hbase.mapred;

import org.apache.hadoop.hbase.client.Result;
import org.w3c.dom.Document;

import unnamed.RowResult;

/**
 * Built against the removed HBase RowResult/Cell API; every member fails
 * with an Error.
 */
public class XMLTableInputFormat extends TextTableInputFormat {

	public XMLTableInputFormat() {
		throw new Error("Unresolved compilation problems: \n\tThe import org.apache.hadoop.hbase.io.RowResult cannot be resolved\n\tThe import org.apache.hadoop.hbase.io.Cell cannot be resolved\n\tThe type XMLTableInputFormat must implement the inherited abstract method TextTableInputFormat.formatRowResult(Result)\n\tRowResult cannot be resolved to a type\n\tRowResult cannot be resolved to a type\n\tCell cannot be resolved to a type\n");
	}

	@Override
	public String formatRowResult(Result row) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * This overload takes the RowResult type imported from unnamed; it does not override
	 * TextTableInputFormat's method.
	 */
	public String formatRowResult(RowResult result) {
		throw new Error("Unresolved compilation problem: \n\tRowResult cannot be resolved to a type\n");
	}

	Document createDocument(RowResult result) {
		throw new Error("Unresolved compilation problems: \n\tRowResult cannot be resolved to a type\n\tCell cannot be resolved to a type\n");
	}

	private String toString(Document document) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
