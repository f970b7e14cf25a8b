/*
 * Starts the JavaFX application. start loads Window.fxml from beside this class, applies
 * application.css and shows the window at 900x700. stop sets the static exiting flag that
 * ImagerCtrl's stream loop checks, so that background thread ends when the application closes.
 */
package no.lorlalor.mathiahw.master;

import java.io.IOException;
import java.net.UnknownHostException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class Main extends Application {
	static boolean exiting = false;
	@Override
	public void start(Stage primaryStage) {
		try {
			VBox root = FXMLLoader.load(getClass().getResource("Window.fxml"));
			Scene scene = new Scene(root,900,700);
			scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
			primaryStage.setScene(scene);
			primaryStage.show();
		} catch(Exception e) {
			e.printStackTrace();
			
		}
	}
	
	@Override
	public void stop() throws Exception{
		exiting = true;
		super.stop();
	}
	
	//Main controller of the gui
	public static void main(String[] args) throws UnknownHostException, IOException {
		
		// launch blocks until the application exits.
		launch(args);
	}
}
