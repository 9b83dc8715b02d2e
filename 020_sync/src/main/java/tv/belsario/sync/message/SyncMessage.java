/*
 * Base of every sync message: a header plus type, namespace, name, parameter and status strings
 * behind the ISyncMessage accessors, rendered as one debug line by toString. Subclass constructors
 * overwrite the "?" and "NONE" defaults, and toString treats those defaults as markers.
 */
package tv.belsario.sync.message;

import tv.belsario.sync.member.MemberInfo;
import tv.belsario.utils.StringUtils;

public abstract class SyncMessage implements ISyncMessage {

	/**
	 * Starts non-null, but setHeader accepts null; getSender copes with that, and toString then
	 * prints null in its place.
	 */
	protected SyncMessageHeader mHeader = new SyncMessageHeader();
    protected String mType = "?";
    protected String mNamespace = "?";
    protected String mName = "?";
    /**
     * "NONE" stands for no parameter; toString leaves the param out for this value or null.
     */
    protected String mParam = "NONE";

    /**
     * Null until set, and shown only for type rsp, so a response that never got a status prints
     * (null).
     */
    protected String mStatus;

	// --------------------------------------------------------------------------------------
	// ISyncMessage Interface
	// --------------------------------------------------------------------------------------

	@Override
	public String getType(){
		return mType;
	}
	@Override
	public void setType(String type){
		mType = type;
	}

	@Override
	public String getNamespace(){
		return mNamespace;
	}
	@Override
	public void setNamespace(String namespace){
		mNamespace = namespace;
	}

	@Override
	public String getName(){
		return mName;
	}
	@Override
	public void setName(String name){
		mName = name;
	}

	@Override
	public String getParam(){
		return mParam;
	}
	@Override
	public void setParam(String param){
		mParam = param;
	}

	@Override
	public String getStatus(){
		return mStatus;
	}
	@Override
	public void setStatus(String status){
		mStatus = status;
	}

	@Override
	public SyncMessageHeader getHeader() {
		return mHeader;
	}
	@Override
	public void setHeader(SyncMessageHeader header) {
		mHeader = header;
	}


    // --------------------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------------------

	/**
	 * The sender as a member: its ID and the device info (ssInfo) from the header. A message
	 * without a header gives a member with empty fields.
	 */
	public MemberInfo getSender() {
		if (null == mHeader) {
			return new MemberInfo("", null);
		}
		return new MemberInfo(mHeader.senderID, mHeader.ssInfo);
	}

	@Override
	public String toString(){

        // Name and type pass through StringUtils.subString with limits 8 and 4, then are padded
        // with spaces to those widths.
        String msgBody = String.format("%-8s %-4s",
                StringUtils.subString(mName, 8),
                StringUtils.subString(mType, 4));

		String sDebug = String.format("%s %s", mHeader, msgBody);

		if ("rsp".equals(mType)){
			sDebug = String.format("%s(%s)", sDebug, mStatus);
		}

		// Printed only when not video, so a message still holding the default shows ns=?.
		if (!"video".equals(mNamespace)){
			sDebug = String.format("%s ns=%s", sDebug, mNamespace);
		}

		if (null != mParam && !"NONE".equals(mParam)) {
			sDebug = String.format("%s param=%s", sDebug, mParam);
		}
		
		return sDebug;
	}
}
