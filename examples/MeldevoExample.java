import com.meldevo.util.SecurityProvider;
import com.meldevo.util.UpslinkAdapterPermanentStorage;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.util.configservice.validation.IntRangeSetValidator;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Example of the 001_meldevo library. It writes pcssconfig.ini and pcssconfig_backup.ini in the
 * working directory, reads a port whose value in pcssconfig.ini is out of range (so it comes from
 * the backup), and moves a secret from the INI file into m11.cfg.
 */
public class MeldevoExample {
    public static void main(String[] args) throws Exception {
        Files.writeString(Path.of(ConfigurationManager.DEFAULT_INI_FILE),
                "[Network]\nport = 99999\n\n[SNMP]\ncommunity = s3cret\n");
        Files.writeString(Path.of(ConfigurationManager.BACKUP_INI_FILE), "[Network]\nport = 3052\n");

        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        IntRangeSetValidator portRange = new IntRangeSetValidator(80);
        portRange.add(1, 65535);
        System.out.println("Network port, from the backup: " + config.getInt("Network", "port", portRange));

        UpslinkAdapterPermanentStorage storage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        SecurityProvider.init(storage);
        String secret = SecurityProvider.getStringAndMoveFromIni(storage, "SNMP", "community");
        config.save();
        System.out.println("SNMP community, now sealed in m11.cfg: " + secret);
        System.out.println("Read back from m11.cfg: " + SecurityProvider.getSealedString(storage, "SNMP", "community"));
        System.out.println("Still in pcssconfig.ini: " + config.containsKey("SNMP", "community"));
    }
}
