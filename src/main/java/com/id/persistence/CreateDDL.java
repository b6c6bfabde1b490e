/*
 * Command-line tool that produces the DDL for the entity classes of a named persistence unit. main
 * parses the options, rebuilds logging, then loads the unit's JPA properties and entity list and
 * feeds both into a Hibernate Configuration. It runs whichever of schema update, create and drop
 * were requested, in that order. Each prints its script to the console and, when --file is given,
 * also writes it to that file, but none applies it to the database. The optional BouncyCastle
 * provider is registered first, and bad parameters or runtime errors end in a message plus the
 * usage text.
 */
package com.id.persistence;

import com.id.shared.Log4jUtils;
import com.id.shared.app.util.CmdLineHelpParser;

import jargs.gnu.CmdLineParser;

import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * Creates DDL for persistence entities.
 */
public class CreateDDL {

    private static final Logger LOGGER = Logger.getLogger(CreateDDL.class);

    /**
     * Registers the BouncyCastle security provider to the runtime. This provider is not a hard dependency, so
     * initialization checks the availabilty of the provider in classpath.
     */
    public static void registerBouncyCastleSecurityProvider() {
        // The provider is looked up by name through reflection, so the tool compiles and runs
        // without BouncyCastle on the classpath.
        final String securityProvider = "org.bouncycastle.jce.provider.BouncyCastleProvider";

        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Provider> clazzProvider = (Class<? extends Provider>) Class.forName(securityProvider);
            Security.addProvider(clazzProvider.newInstance());
            LOGGER.info(String.format("Registered security provider '%s' succesfully.", securityProvider));
        } catch (ClassNotFoundException e) {
            // A missing provider is only logged at debug level, and the tool carries on without
            // it.
            LOGGER.debug(String.format("Class '%s' not found, so issue with DH and sql server can occur.", securityProvider), e);
        } catch (InstantiationException e) {
            LOGGER.error(String.format("Error while instantiation of security provider '%s'.", securityProvider), e);
        } catch (IllegalAccessException e) {
            LOGGER.error(String.format("Access exception while instantiation of security provider '%s'.", securityProvider),
                    e);
        }
    }

    /**
     * Params.
     * <ul>
     * <li>--log=</li>
     * <li>--file=</li>
     * <li>--unit=</li>
     * <li>--prefix=</li>
     * <li>--format</li>
     * <li>--update</li>
     * <li>--create</li>
     * <li>--drop</li>
     * </ul>
     * 
     * @param args
     *            das Params.
     */
    public static void main(final String[] args) {

        registerBouncyCastleSecurityProvider();
        // A temporary console appender makes messages during option parsing visible; logging is
        // reset again once the --log option is known.
        Log4jUtils.reset();
        Log4jUtils.addRootConsoleAppender(Level.INFO, "%d %5p - %m%n");

        // Eigener Parser
        final CmdLineHelpParser parser = new CmdLineHelpParser();

        final CmdLineParser.Option optLog = parser.addStringOption('l', "log");
        final CmdLineParser.Option optFile = parser.addStringOption("file");
        final CmdLineParser.Option optUnit = parser.addStringOption('u', "unit");
        final CmdLineParser.Option optPrefix = parser.addStringOption('p', "prefix");
        final CmdLineParser.Option optFormat = parser.addBooleanOption('f', "format");
        final CmdLineParser.Option optUpdate = parser.addBooleanOption("update");
        final CmdLineParser.Option optCreate = parser.addBooleanOption("create");
        final CmdLineParser.Option optDrop = parser.addBooleanOption("drop");

        try {
            // Parameter parsen und prüfen
            parser.parse(args);
            // The usage text is printed on every run, not only when parsing fails.
            parser.printUsage();

            final String logFile = (String) parser.getOptionValue(optLog);
            final String file = (String) parser.getOptionValue(optFile);
            final String unit = (String) parser.getOptionValue(optUnit);
            final String prefix = (String) parser.getOptionValue(optPrefix);
            final Boolean format = (Boolean) parser.getOptionValue(optFormat);
            final Boolean update = (Boolean) parser.getOptionValue(optUpdate);
            final Boolean create = (Boolean) parser.getOptionValue(optCreate);
            final Boolean drop = (Boolean) parser.getOptionValue(optDrop);

            // Logging neu konfigurieren
            Log4jUtils.reset();

            // Optionale Parameter
            final boolean formatB = format != null ? format : false;
            // Boolean options left off the command line come back as null, so each one is mapped
            // to false here.
            final boolean updateB = update != null ? update : false;
            final boolean createB = create != null ? create : false;
            final boolean dropB = drop != null ? drop : false;

            // Optionl log file
            if (logFile != null) {
                // With --log the root logger writes only to the given file; otherwise it falls
                // back to the console with the same INFO level and pattern.
                Log4jUtils.addRootFileAppender(Level.INFO, "%d %5p - %m%n", logFile);
            } else {
                Log4jUtils.addRootConsoleAppender(Level.INFO, "%d %5p - %m%n");
            }

            if (unit == null) {
                // Thrown inside the try, so the handler below catches it and prints the message
                // plus the usage text instead of a stack trace.
                throw new IllegalArgumentException("Fehlender Parameter --unit=");
            }

            // Annotation config
            final Configuration configuration = new Configuration();

            final Map jpaProperties = EntityManagerHolder.getInstance().getConfiguration(unit);

            // Check compatiblity with oracle
            if (jpaProperties != null && jpaProperties.toString().contains("oracle")) {
                // Any property text containing "oracle", such as a connection URL of the form
                // jdbc:oracle:..., makes the connection user the default schema, so unqualified
                // table names in the generated statements get that schema.
                jpaProperties.put("hibernate.default_schema", jpaProperties.get("hibernate.connection.username"));
            }

            // Entities are selected by unit and by the optional --prefix; the list is resolved
            // before the null check on the properties.
            final List<Class<?>> allEntities = JPAUtils.getPersistentClassesForPrefix(unit, prefix);
            if (jpaProperties != null) {
                final Properties jpaProp = new Properties();
                jpaProp.putAll(jpaProperties);
                // Disable bean validation
                jpaProp.setProperty("javax.persistence.validation.mode", "none");
                configuration.setProperties(jpaProp);

                if (allEntities == null) {
                    // A missing entity list stops the JVM with exit status 1 and no further
                    // message.
                    System.exit(1);
                }

                for (final Class<?> c : allEntities) {
                    LOGGER.info(c.getName());
                    configuration.addAnnotatedClass(c);
                }

                if (updateB) {
                    final SchemaUpdate schemaUpdate = new SchemaUpdate(configuration);
                    if (file != null) {
                        schemaUpdate.setOutputFile(file);
                    }

                    // execute(true, false) prints the update script but leaves the database
                    // untouched.
                    schemaUpdate.execute(true, false);
                }

                if (createB) {
                    final SchemaExport schemaExport = new SchemaExport(configuration);
                    schemaExport.setFormat(formatB);

                    if (file != null) {
                        schemaExport.setOutputFile(file);
                    }

                    // The arguments are script, export, justDrop and justCreate, so only create
                    // statements are produced, and export false keeps them off the database.
                    schemaExport.execute(true, false, false, true);
                }

                if (dropB) {
                    final SchemaExport schemaExport = new SchemaExport(configuration);
                    schemaExport.setFormat(formatB);

                    if (file != null) {
                        schemaExport.setOutputFile(file);
                    }

                    // Same call with justDrop set, so only drop statements are produced.
                    schemaExport.execute(true, false, true, false);
                }

            } else {
                // Without properties for the unit nothing is generated; the tool logs the error
                // and returns normally.
                LOGGER.error(String.format("Keine Konfiguration zu Persistenz Unit '%s' gefunden.", unit));
            }

        } catch (IllegalArgumentException e) {
            // Ungültiger Parameter
            System.out.println(e.getMessage());
            parser.printUsage();
        } catch (Exception e) {
            LOGGER.error("Runtime error", e);
            // Any other failure, including option errors raised by the jargs parser, is logged
            // with its stack trace and followed by the usage text.
            parser.printUsage();
        }
    }
}
