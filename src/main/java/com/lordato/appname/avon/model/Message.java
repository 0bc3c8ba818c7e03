/*
 * Holds one server message as Jackson reads it from JSON. The capitalised keys Id, Title, Text,
 * CreatedDate and ExpirationDate map onto annotated fields, and any other keys are ignored. id and
 * favorite carry no annotation.
 */
package com.lordato.appname.avon.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {

	private static final long serialVersionUID = 7117628591128851799L;

	/**
	 * Local row id, distinct from messageId, which holds the server's Id.
	 */
	private long id;
	
	@JsonProperty("Id")
	private int messageId;
	
	@JsonProperty("Title")
	private String title;
	
	@JsonProperty("Text")
	private String text;
	
	/**
	 * Both dates arrive as plain numbers; the sync adapter multiplies them by 1000 before storing,
	 * so they are handled as seconds.
	 */
	@JsonProperty("CreatedDate")
	private long creationDate;
	
	@JsonProperty("ExpirationDate")
	private long expiryDate;
	
	/**
	 * Defaults to false for every parsed message, since it is not read from JSON.
	 */
	private boolean favorite = false;

	public long getId() {
		return id;
	}

	public int getMessageId() {
		return messageId;
	}
	
	public void setMessageId(int serverId) {
		this.messageId = serverId;
	}
	
	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public long getCreationDate() {
		return creationDate;
	}
	
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	
	public long getExpiryDate() {
		return expiryDate;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setExpiryDate(long expiryDate) {
		this.expiryDate = expiryDate;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
