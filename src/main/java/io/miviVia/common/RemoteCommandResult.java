/*
 * Carries the outcome of a remote command as a ResultCode plus optional text. The text holds the
 * output on success or the reason a command was malformed. Results come from one static factory
 * per code. adoptValues copies them into an existing instance, and they travel as JSON with the
 * code written by its enum name.
 */
package io.miviVia.common;

import io.miviVia.json.JSONObject;

public class RemoteCommandResult{
    /**
     * Codes are serialized by name, so fromJSON reads a renamed or removed one as unknown.
     */
    public static enum ResultCode{
        unknown,
        success,
        unknownFederation,
        wrongNumberOfEndpoints,
        endpointUnknown,
        endpointNotConnected,
        unableToSendRequest,
        NAK,
        noCommandListener,
        faultProcessingCommand,
        notProcessed,
        malformedCommand
    }

    /**
     * Overwrites both fields in place, so a holder already handed out sees the other result's
     * values.
     */
    public void adoptValues(RemoteCommandResult remoteCommandResult){
        this.resultCode=remoteCommandResult.resultCode;
        this.result=remoteCommandResult.result;
    }
    
    private final static String RESULT_CODE="a";
    private final static String RESULT="b";
    public ResultCode resultCode;
    public String result;
    /**
     * result stays null unless a factory sets it, which only success and malformedCommand do.
     */
    private RemoteCommandResult(ResultCode resultCode){
        this.resultCode=resultCode;
    }

    public static RemoteCommandResult unknownFederation() {
        return new RemoteCommandResult(ResultCode.unknownFederation);
    }
    public static RemoteCommandResult wrongNumberOfEndpoints() {
        return new RemoteCommandResult(ResultCode.wrongNumberOfEndpoints);
    }
    public static RemoteCommandResult endpointUnknown() {
        return new RemoteCommandResult(ResultCode.endpointUnknown);
    }
    public static RemoteCommandResult endpointNotConnected() {
        return new RemoteCommandResult(ResultCode.endpointNotConnected);
    }

    public static RemoteCommandResult unableToSendRequest() {
        return new RemoteCommandResult(ResultCode.unableToSendRequest);
    }


    public static RemoteCommandResult success(String result) {
        RemoteCommandResult remoteCommandResult=new RemoteCommandResult(ResultCode.success);
        remoteCommandResult.result=result;
        return remoteCommandResult;
    }
    public static RemoteCommandResult noCommandListener() {
        return new RemoteCommandResult(ResultCode.noCommandListener);
    }
    public static RemoteCommandResult notProcessed() {
        return new RemoteCommandResult(ResultCode.notProcessed);
    }
    public static RemoteCommandResult nak() {
        return new RemoteCommandResult(ResultCode.NAK);
    }
    public static RemoteCommandResult malformedCommand(String why) {
        RemoteCommandResult remoteCommandResult=new RemoteCommandResult(ResultCode.malformedCommand);
        remoteCommandResult.result=why;
        return remoteCommandResult;
    }

    private RemoteCommandResult(){}
    /**
     * resultCode.name() needs a code, which every factory sets; result is passed even when null.
     */
    public JSONObject toJSON(){
        JSONObject result=new JSONObject();
        result.put(RESULT_CODE,resultCode.name());
        result.put(RESULT,this.result);
        return result;
    }
    /**
     * Without the code key, resultCode stays null; a name this enum lacks becomes unknown instead
     * of throwing.
     */
    public static RemoteCommandResult fromJSON(JSONObject jsonObject){
        RemoteCommandResult result=new RemoteCommandResult();
        jsonObject.keySet().forEach(key->{
            switch(key){
                case RESULT:
                    result.result=jsonObject.getString(key);
                    break;
                case RESULT_CODE:
                    try{
                        result.resultCode= ResultCode.valueOf(jsonObject.getString(key));
                    }catch (Exception e){
                        result.resultCode= ResultCode.unknown;
                    }
                    break;
                default:
                    // drop
                    break;
            }
        });
        return result;
    }

    @Override
    public String toString(){
        return toJSON().toString(0);
    }


}
