/*
 * Runs a plausibility check over one report file. It parses the JSON into a MedicalReport, joins
 * the current diagnoses and all medications into one T|...; input string, sends it as task
 * med.Plausi through IdLogikRestfulClient, and turns each pipe-separated result line into a
 * DetectedIssues.Issue. inputMap links each entry's position in the input string to its report id,
 * so positions named in a result can be mapped back to ids. The client logs in before the try
 * block and logs out in its finally block.
 */
package com.id.gemtex;

import com.google.gson.Gson;
import com.id.idlogik.app.ResultItem;
import com.id.idlogik.app.Task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class amts {
    IdLogikRestfulClient idLogikRestfulClient;
    
    public void run(String[] args) throws IOException {
        // The arguments are protocol, host, port and input file path; with fewer than four it
        // prints usage and does nothing, and a non-numeric port makes parseInt throw.
        if (args == null || args.length < 4) {
            System.out.println("com.id.gemtex.amts <protocol> <id logik ip> <id logik port> <input>");
            return;
        }

        String protocol = args[0];
        String serverIP = args[1];
        int serverPort = Integer.parseInt(args[2]);
        String json = Files.readString(Paths.get(args[3]));

        idLogikRestfulClient = new IdLogikRestfulClient(protocol, serverIP, serverPort);
        idLogikRestfulClient.setLicence("LICENCE_KEY_PLACEHOLDER");
        System.out.println(idLogikRestfulClient.login());
        try {

            Gson gson = new Gson();
        
            MedicalReport medicalReport = gson.fromJson(json, MedicalReport.class);
     
            String input = "";
            // Keys are the 0-based entry positions as strings. Example: diagnoses A (kept) and B
            // (old, skipped) plus medication M give input T|A;T|M; and map 0 to A's id and 1 to
            // M's id.
            Map<String,String> inputMap = new HashMap<>();
            int counter = 0;
            for (MedicalReport.Diagnose diagnose: medicalReport.getDiagnosen()) {
                if (!diagnose.isFamily() && !diagnose.isOld()) {
                    input = input.concat("T|"+diagnose.getText()+";");
                    inputMap.put(String.valueOf(counter++), diagnose.getId());
                }
            }
            for (MedicalReport.Medikation medikation: medicalReport.getMedikationen()) {
                input = input.concat("T|"+medikation.getActive_substance()+";");
                inputMap.put(String.valueOf(counter++), medikation.getId());
            }
        
            System.out.println(input); 

            Task task = new Task();
            task.setServiceName("med.Plausi");
            task.getParameter().setProperty("INPUT", input); 
            idLogikRestfulClient.call(task);
        
            // When the service returns no items, no output file is written.
            if (task.getResultItems().size()>0) {
                DetectedIssues detectedIssues = new DetectedIssues();
                for (ResultItem resItem: task.getResultItems()) {
                    System.out.println(resItem.getValueString());
                
                    // Fields 0 and 1 are entry positions that are looked up in inputMap; a line
                    // with fewer than eight fields throws ArrayIndexOutOfBoundsException.
                    String[] parts = resItem.getValueString().split("\\|");
                    DetectedIssues.Issue issue = new DetectedIssues.Issue();
                    issue.setTypId(parts[3]);
                    issue.setTyp(parts[2]);
                    issue.setSubtyp(parts[5]);
                    issue.setSource(parts[6]);
                    issue.setDest(parts[7]);
                    issue.setSourceId(inputMap.get(parts[0]));
                    issue.setDestId(inputMap.get(parts[1]));
                
                    detectedIssues.getIssues().add(issue);
                
                }
                // Only a trailing ".json" is replaced. If the path has none, "_out.json" is appended,
                // so the output path never equals the input path.
                Files.writeString(Paths.get(args[3].replaceFirst("(\\.json)?$", "_out.json")), gson.toJson(detectedIssues));
            }
        } finally {
            idLogikRestfulClient.logout();
        }
    }

    public static void main(String[] args) throws IOException {
        new amts().run(args);
    }

}
