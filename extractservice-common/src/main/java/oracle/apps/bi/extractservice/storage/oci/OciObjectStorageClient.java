/*
 * Defines a closeable object storage client that lists names by prefix, downloads, renames and
 * deletes objects, and checks its connection.
 */
package oracle.apps.bi.extractservice.storage.oci;

import java.io.File;
import java.util.List;

public interface OciObjectStorageClient  extends AutoCloseable {
  List<String> listObjectNames(String prefix);
  void downloadFile(File dest_file, String objectName);
  void renameObject(String old_name, String new_name);
  void checkConnection();
  void deleteObject(String name);
}
