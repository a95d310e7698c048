package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.Locale;

import org.junit.Test;

import quararix.QuararixException;

public class QuararixExceptionTest {

	@Test
	public void carriesItsErrorCodeDetailAndCause() {
		MessageHelper.setCurrentLocale(Locale.ENGLISH);
		try {
			IOException cause = new IOException("disk");
			QuararixException e = new QuararixException(CommonErrorCode.SQL_ERROR, cause).setDetail("select 1");
			assertSame(CommonErrorCode.SQL_ERROR, e.getErrorCode());
			assertEquals("select 1", e.getDetail());
			assertSame(cause, e.getCause());
			assertEquals("SQL error: select 1", e.getMessage());
			assertEquals("Unknown error", new QuararixException(CommonErrorCode.UNKOWN_ERROR).getMessage());
		} finally {
			MessageHelper.setCurrentLocale(null);
		}
	}
}
