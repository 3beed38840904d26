package oracle.apps.bi.extractservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Class TableLink.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableLink implements Serializable {

	/** The Constant TYPE_KEYS. */
	public static final String TYPE_KEYS = "keys";

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2514037587944400989L;

	/** The fk table name. */
	private String fktable_name;

	/** The fk column name. */
	private String fkcolumn_name;

	/** The fk name. */
	private String fk_name;

	/** The type. */
	private String type;

	/**
	 * Instantiates a new table link.
	 *
	 * @param tableLink the table link
	 */
	public TableLink(final TableLink tableLink) {
		// Field-by-field copy; all four fields are Strings, so the copy shares no mutable state
		// with the source. A null argument throws NullPointerException here.
		this.fktable_name = tableLink.getFktable_name();
		this.fkcolumn_name = tableLink.getFkcolumn_name();
		this.fk_name = tableLink.getFk_name();
		this.type = tableLink.getType();
	}

}
