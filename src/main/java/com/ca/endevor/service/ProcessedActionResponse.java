package com.ca.endevor.service;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON body of a REST answer, success or error:
 * {"returnCode":"0000","reasonCode":"0000","messages":[...],"data":[...]}.
 */
public class ProcessedActionResponse {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private String returnCode;
	private String reasonCode;
	private List<String> messages = new ArrayList<String>();
	private JsonNode data;

	/**
	 * An empty response (return code 0), e.g. for an answer without a JSON body.
	 */
	public ProcessedActionResponse() {
	}

	/**
	 * Parses a JSON body; null, empty or unparsable text gives an empty response whose only message
	 * is the text itself.
	 */
	public ProcessedActionResponse(String json) {
		if (json == null || json.trim().isEmpty()) {
			return;
		}
		try {
			JsonNode root = MAPPER.readTree(json);
			returnCode = text(root.get("returnCode")); //$NON-NLS-1$
			reasonCode = text(root.get("reasonCode")); //$NON-NLS-1$
			JsonNode msgs = root.get("messages"); //$NON-NLS-1$
			if (msgs != null && msgs.isArray()) {
				for (JsonNode m : msgs) {
					messages.add(m.isTextual() ? m.asText() : m.toString());
				}
			} else if (msgs != null && !msgs.isNull()) {
				messages.add(msgs.asText());
			}
			data = root.get("data"); //$NON-NLS-1$
		} catch (Exception e) {
			messages.add(json);
		}
	}

	private static String text(JsonNode node) {
		return (node == null || node.isNull()) ? null : node.asText();
	}

	public String getReturnCode() {
		return returnCode;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	/**
	 * The return code as a number; 0 when absent, 16 when not numeric.
	 */
	public int getIntReturnCode() {
		if (returnCode == null || returnCode.trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(returnCode.trim());
		} catch (NumberFormatException e) {
			return 16;
		}
	}

	public List<String> getMessages() {
		return messages;
	}

	/**
	 * The messages joined by line breaks, "" when there are none.
	 */
	public String getMessagesAsString() {
		return String.join("\n", messages); //$NON-NLS-1$
	}

	/**
	 * Maps each object of the "data" array to a bean; unknown properties are ignored. A missing data
	 * array gives an empty list, a single object a list of one.
	 */
	public <T> ArrayList<T> getProcessedData(Class<T> beanClass) {
		ArrayList<T> result = new ArrayList<T>();
		if (data == null || data.isNull()) {
			return result;
		}
		try {
			if (data.isArray()) {
				for (JsonNode item : data) {
					result.add(MAPPER.treeToValue(item, beanClass));
				}
			} else {
				result.add(MAPPER.treeToValue(data, beanClass));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unexpected data in the server answer: " + e.getMessage(), e); //$NON-NLS-1$
		}
		return result;
	}

	@Override
	public String toString() {
		return "RC=" + returnCode + " REASON=" + reasonCode + (messages.isEmpty() ? "" : " " + getMessagesAsString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
