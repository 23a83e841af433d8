package io.toro.coder.filesystem.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.integrate.core.fs.FileInfo;

/**
 * Response of the Integrate save file REST service, whose payload is
 * deserialized as a FileInfo object.
 *
 */
public class SaveFileAPIResponse extends APIResponse {
  
  @Override
  @JsonDeserialize(as=FileInfo.class)
  @JsonIgnoreProperties({"@class"})
  public void setPayload(final Object payload) {
    // overridden only to attach the deserialization annotations
    super.setPayload(payload);
  }

  /**
   * Null when the response carried no payload.
   */
  public FileInfo getFileInfo() {
    return (FileInfo) this.getPayload();
  }


}
