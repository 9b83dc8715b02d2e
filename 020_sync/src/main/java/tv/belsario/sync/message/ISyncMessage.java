/*
 * Fields every sync message exposes: type, namespace, name, parameter, status and header.
 * SyncMessage implements them as plain stored fields.
 */
package tv.belsario.sync.message;

public interface ISyncMessage {

	String getType();
	void setType(String type);

	String getNamespace();
	void setNamespace(String namespace);

	String getName();
	void setName(String name);

	String getParam();
	void setParam(String param);

	String getStatus();
	void setStatus(String status);

	SyncMessageHeader getHeader();
	void setHeader(SyncMessageHeader header);

}
