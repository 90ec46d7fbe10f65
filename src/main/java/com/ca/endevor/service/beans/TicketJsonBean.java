package com.ca.endevor.service.beans;

/**
 * Sign-in answer: a ticket usable in place of the password and its validity in minutes. Property names are the JSON names.
 */
public class TicketJsonBean {

	private String ticket;
	private String tokenValidFor;

	/** @return ticket */
	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/** @return validity of the ticket in minutes, e.g. "30" */
	public String getTokenValidFor() {
		return tokenValidFor;
	}

	public void setTokenValidFor(String tokenValidFor) {
		this.tokenValidFor = tokenValidFor;
	}
}
