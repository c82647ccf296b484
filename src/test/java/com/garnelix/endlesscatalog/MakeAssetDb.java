package com.garnelix.endlesscatalog;

import com.garnelix.endlesscatalog.data.ConfiguredDatabaseHelper;
import com.garnelix.endlesscatalog.data.DatabaseHelper;
import com.garnelix.endlesscatalog.data.parser.XmlParser;
import com.garnelix.endlesscatalog.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: builds the bundled database src/main/assets/thefind.mp3 with the app's own XmlParser
 * from the catalog files the stub data host serves (stubs/data/catalogdata), each file dated with
 * the data host's Last-Modified. Run: mvn test -Dtest=MakeAssetDb -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MakeAssetDb {

	@Test
	public void make() throws Exception {
		Properties data = new Properties();
		data.load(new FileInputStream("stubs/data/catalogdata.properties"));
		long lastModified = Date.parse(data.getProperty("lastModified"));
		File xmlDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "asset-xml");
		xmlDir.mkdirs();
		for (File file : new File("stubs/data/catalogdata").listFiles()) {
			File copy = new File(xmlDir, file.getName());
			FileUtils.copyFile(file, copy);
			copy.setLastModified(lastModified);
		}
		File db = new File(RuntimeEnvironment.getApplication().getCacheDir(), "asset.db");
		ConfiguredDatabaseHelper helper = new ConfiguredDatabaseHelper(RuntimeEnvironment.getApplication(), db.getAbsolutePath());
		new XmlParser(xmlDir, helper).parseAll();
		helper.close();
		FileUtils.copyFile(db, new File("src/main/assets", DatabaseHelper.ASSETS_DB_NAME));
	}
}
