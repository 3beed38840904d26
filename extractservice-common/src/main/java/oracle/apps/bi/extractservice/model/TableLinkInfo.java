package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Class TableLinkInfo.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableLinkInfo implements Serializable {

	/** The Constant TYPE_KEYS. */
	public static final String TYPE_KEYS = "keys";

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2514037587944400989L;

	/** The fk table name. */
	private String fkTableName;

	/** The fk column name. */
	private String fkColumnName;

	/** The fk name. */
	private String fkName;
	/** The target table name. */
	private String targetTableName;

	/** The target column name. */
	private String targetColumnName;

	/** The type. */
	private String type;

	/**
	 * Instantiates a new table link info.
	 *
	 * @param fkTableName      the fk table name
	 * @param fkColumnName     the fk column name
	 * @param fkName           the fk name
	 * @param targetTableName  the target table name
	 * @param targetColumnName the target column name
	 * @param type             the type
	 */

	public TableLinkInfo (String fkTableName, String fkColumnName,String fkName,String targetTableName,String targetColumnName,String type) {
		// Plain assignment with no checks; any argument may be null, and JsonInclude NON_NULL then
		// omits that field from serialized JSON.
		this.fkTableName=fkTableName;
		this.fkColumnName=fkColumnName;
		this.fkName=fkName;
		this.targetTableName=targetTableName;
		this.targetColumnName=targetColumnName;
		this.type=type;
	}

}
