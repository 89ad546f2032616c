/*
 * Holds the fields read from one scanned card, each text value paired with an int array for its
 * position, plus a rotation value and paths to saved images. Being Serializable lets the scan
 * activity put the whole object into its result Intent under a single extra. Every field starts
 * null or 0, so a reader must expect null for anything the recognizer did not set.
 */
package com.pelrofen.vlcardscansdk;

import java.io.Serializable;

public class ResultData implements Serializable {
	private String plateNo = null;
	/**
	 * Position arrays are stored and returned as the same reference, with no copy, so changing a
	 * returned array changes this object. Their length and layout are fixed by the code that fills
	 * them, not here.
	 */
	private int[] plateNoPos = null;
	private String type = null;
	private int[] typePos = null;
	private String owner = null;
	private int[] ownerPos = null;
	private String address = null;
	private int[] addressPos = null;
	private String useCharacter = null;
	private int[] useCharacterPos = null;
	private String model = null;
	private int[] modelPos = null;
	private String vin = null;
	private int[] vinPos = null;
	private String engineNo = null;
	private int[] engineNoPos = null;
	private String registerDate = null;
	private int[] registerDatePos = null;
	private String issueDate = null;
	private int[] issueDatePos = null;
	/**
	 * Set only through the package-private final setter, so code outside this package can read it
	 * but not change it; the same holds for oriImagePath.
	 */
	private int angel = 0;
	/**
	 * Path of the original image; the activity also adds it to its result Intent as a separate
	 * extra, but only when it is non-empty.
	 */
	private String oriImagePath = null;
	/**
	 * Trimmed image path, settable from any package because its setter is public, unlike
	 * oriImagePath.
	 */
	private String trimImagePath = null;

	public String getOriImagePath() {
		return oriImagePath;
	}

	final void setOriImagePath(String oriImagePath) {
		this.oriImagePath = oriImagePath;
	}

	public int getAngel() {
		return angel;
	}

	final void setAngel(int angel) {
		this.angel = angel;
	}

	public String getPlateNo() {
		return plateNo;
	}

	/**
	 * Setters do no checking, so null or empty values are stored as given.
	 */
	public void setPlateNo(String plateNo) {
		this.plateNo = plateNo;
	}

	public void setPlateNoPos(int[] plateNoPos) {
		this.plateNoPos = plateNoPos;
	}

	public int[] getPlateNoPos() {
		return plateNoPos;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTypePos(int[] typePos) {
		this.typePos = typePos;
	}

	public int[] getTypePos() {
		return typePos;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setOwnerPos(int[] ownerPos) {
		this.ownerPos = ownerPos;
	}

	public int[] getOwnerPos() {
		return ownerPos;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAddressPos(int[] addressPos) {
		this.addressPos = addressPos;
	}

	public int[] getAddressPos() {
		return addressPos;
	}

	public String getUseCharacter() {
		return useCharacter;
	}

	public void setUseCharacter(String useCharacter) {
		this.useCharacter = useCharacter;
	}

	public void setUseCharacterPos(int[] useCharacterPos) {
		this.useCharacterPos = useCharacterPos;
	}

	public int[] getUseCharacterPos() {
		return useCharacterPos;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setModelPos(int[] modelPos) {
		this.modelPos = modelPos;
	}

	public int[] getModelPos() {
		return modelPos;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public void setVinPos(int[] vinPos) {
		this.vinPos = vinPos;
	}

	public int[] getVinPos() {
		return vinPos;
	}

	public String getEngineNo() {
		return engineNo;
	}

	public void setEngineNo(String engineNo) {
		this.engineNo = engineNo;
	}

	public void setEngineNoPos(int[] engineNoPos) {
		this.engineNoPos = engineNoPos;
	}

	public int[] getEngineNoPos() {
		return engineNoPos;
	}

	public String getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(String registerDate) {
		this.registerDate = registerDate;
	}

	public void setRegisterDatePos(int[] registerDatePos) {
		this.registerDatePos = registerDatePos;
	}

	public int[] getRegisterDatePos() {
		return registerDatePos;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setIssueDatePos(int[] issueDatePos) {
		this.issueDatePos = issueDatePos;
	}

	public int[] getIssueDatePos() {
		return issueDatePos;
	}

	public String getTrimImagePath() {
		return trimImagePath;
	}

	public void setTrimImagePath(String trimImagePath) {
		this.trimImagePath = trimImagePath;
	}
}
