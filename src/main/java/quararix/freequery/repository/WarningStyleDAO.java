/*
 * Reads WarningStyle rows by style number or all in number order, and derives the number for the
 * next style.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;

public class WarningStyleDAO extends AbstractDAO<WarningStyle, String>{

	WarningStyleDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public WarningStyleDAO(IDAOModule dao) {
		super(dao);
	}
	
	public WarningStyle getByStyleNo(final int number){
		return findByNamedQueryUnique("WarningStyle.getByStyleNo", new Object[] {number});
	}
	
	/**
	 * Starts at 1 when the WarningStyle.getStyleNo query returns no style; otherwise it is one
	 * above that style's number, so a returned number 7 gives 8.
	 */
	public int getStyleNo(){
		int styleNo = 1;
		WarningStyle style = findByNamedQueryUnique("WarningStyle.getStyleNo", new Object[] {});
		if(style!=null){
			styleNo = style.getNumber()+1;
		}
		return styleNo;
	}
	
	@SuppressWarnings("unchecked")
	public List<WarningStyle> getAllOrderByNumber(){
		return findByNamedQuery("WarningStyle.getAllOrderByNumber", new Object[] {});
	}

}
