/*
 * Issue record that turns into bytes and back. asByteArray writes the id and magazine id as 4-byte
 * big-endian ints, then the name in modified UTF-8 after a 2-byte length. The blob constructor
 * reads the same fields in the same order.
 */
package com.galtero.structure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// entry of the issue cache (IssueCache keeps it as a blob)
public class Issue {

	private int mId;
	private int mMagazineId;
	private String mName;

	public Issue(int id, int magazineId, String name) {
		mId = id;
		mMagazineId = magazineId;
		mName = name;
	}

	/**
	 * A blob shorter than the expected fields ends in EOFException.
	 */
	public Issue(byte[] blob) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blob));
		mId = dis.readInt();
		mMagazineId = dis.readInt();
		mName = dis.readUTF();
	}

	/**
	 * The field order must match the blob constructor. A null name throws NullPointerException,
	 * and a name encoding to more than 65535 bytes throws UTFDataFormatException.
	 */
	public byte[] asByteArray() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(mId);
		dos.writeInt(mMagazineId);
		dos.writeUTF(mName);
		dos.flush();
		return bos.toByteArray();
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
