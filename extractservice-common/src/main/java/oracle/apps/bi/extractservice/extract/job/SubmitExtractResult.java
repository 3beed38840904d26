package oracle.apps.bi.extractservice.extract.job;

import lombok.Data;

import oracle.apps.bi.extractservice.extract.dataExtract.ExtractDataFiles;

/**
 * Class to store the result of the data extract
 */
@Data
public class SubmitExtractResult {
  String status;
  private String delegatedJobReqId;
  Throwable throwable;
  /**
   * Final and created with the result, so every result carries its own non-null file list, and
   * Lombok generates no setter for it.
   */
  final ExtractDataFiles extractDataFiles = new ExtractDataFiles();
}
