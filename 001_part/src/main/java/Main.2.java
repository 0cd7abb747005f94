import java.io.ByteArrayInputStream;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class Main extends Application {

    Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
    static String os = System.getProperty("os.name");
    
	public void updateCurrentFilename(String strFilename, TextField txtLSCurrentFilename) {
		// Update Left Sidebar Filename
		txtLSCurrentFilename.setText(strFilename);
	}
	
	public void updateImage(
			BorderPane root,
			Stage stage,
			VBox vbTopBars,
			VBox vbLeftSidebar,
			String filepath,
			TextField txtName,
			StackPane crPane,
			Mat originalMat,
			Mat fixedMat,
			double avgBGColor,
			ImageView imgSpacer,
			boolean multi,
			VBox vbRightSidebar,
			int bbCount,
			double dblZoom,
			Scene scene,
			Slider sldRSMinSize,
			Slider sldRSMaxSize,
			Stage primaryStage,
			AnchorPane imageAnchorPane,
			GridPane gridPaneMaster,
			String fName,
			Label lblLSCurrentFilename
		) {
		
		double dblTopH = vbTopBars.getHeight();
		double dblBottomH = crPane.getHeight();
		double dblLeftW = vbLeftSidebar.getWidth();
		double dblStageH = root.getHeight() - dblTopH - dblBottomH;
		double dblStageW = root.getWidth() - dblLeftW;
		
		root.setTop(vbTopBars);
		root.setLeft(vbLeftSidebar);
		root.setBottom(crPane);
		
		// Clear GridPane for new images
		gridPaneMaster.getChildren().clear();
		
		HBox originalBox;
		HBox fixedBox;
		ImageView originalImageView;
		ImageView fixedImageView;
		gridPaneMaster.setPadding(new Insets(1));
		gridPaneMaster.setHgap(1);
		gridPaneMaster.setVgap(1);
		gridPaneMaster.setMaxHeight(dblStageH);
		
		root.setCenter(gridPaneMaster);
		
		originalBox = new HBox();
		fixedBox = new HBox();
		originalImageView = new ImageView();
		fixedImageView = new ImageView();
		
		gridPaneMaster.setMinHeight(0);
		
		HBox statusbar;
		txtName.setText(filepath);
		txtName.setMinWidth(50);
		txtName.setPrefWidth(txtName.getText().length() * 7);
		txtName.setMaxWidth(450);
		
		Pane statusSpacer = new Pane();
		HBox.setHgrow(statusSpacer, Priority.ALWAYS);
		
		statusbar = new HBox();
		HBox.setHgrow(statusbar, Priority.ALWAYS);
		statusbar.setPadding(new Insets(5, 5, 5, 5));
		statusbar.getChildren().addAll(statusSpacer, txtName);
		statusbar.managedProperty().bind(statusbar.visibleProperty());
		statusbar.setVisible(false);
		
		MatOfByte byteMat = new MatOfByte();
		
		double dblFixedW = 425;
		double dblFixedH = 300.5;
		
		double dblOriginalW = 425;
		double dblOriginalH = 300.5;
		
		if (originalMat != null && fixedMat != null) {
			Imgcodecs.imencode(".bmp", originalMat, byteMat);
			Image originalImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
			originalImageView.setImage(originalImage);
			
			Imgcodecs.imencode(".bmp", fixedMat, byteMat);
			Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
			fixedImageView.setImage(fixedImage);
			
			dblFixedW = fixedImage.getWidth();
			dblFixedH = fixedImage.getHeight();
			dblOriginalW = originalImage.getWidth();
			dblOriginalH = originalImage.getHeight();
			
			originalImageView.setFitWidth(dblStageW / 2 - 2);
			originalImageView.setFitHeight(dblStageH);
			originalImageView.setPreserveRatio(true);

			fixedImageView.setFitWidth(dblStageW / 2 - 2);
			fixedImageView.setFitHeight(dblStageH);
			fixedImageView.setPreserveRatio(true);
		} else if ((originalMat == null && fixedMat != null)) {
			Imgcodecs.imencode(".bmp", fixedMat, byteMat);
			Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
			fixedImageView.setImage(fixedImage);
			dblFixedW = fixedImage.getWidth();
			dblFixedH = fixedImage.getHeight();
			
			originalImageView = null;
			dblOriginalW = 0;
			dblOriginalH = 0;
		} else { // load spacer image
			originalImageView = imgSpacer;
			originalImageView.setFitWidth(dblStageW / 2 - 2);
			fixedImageView = imgSpacer;
			fixedImageView.setFitWidth(dblStageW / 2 - 2);
		}
		
		// A layout's children may not contain null
		if (originalImageView != null) {
			originalBox.getChildren().add(originalImageView);
		}
		fixedBox.getChildren().add(fixedImageView);
		
		if (multi) {
			// Near maximum space for fixed image
			// let's insert a ScrollPane
			ScrollPane fixedBoxscr = new ScrollPane();
			fixedBoxscr.setContent(fixedBox);
			fixedBoxscr.setMaxWidth(dblStageW - 190);
			fixedBoxscr.setMaxHeight(dblStageH);

			gridPaneMaster.add(fixedBoxscr, 0, 0);
			root.setRight(vbRightSidebar);
			
			if (dblFixedH > dblFixedW) {
				fixedImageView.setFitHeight((dblStageH - 4) * dblZoom);
				fixedImageView.setFitWidth(((dblStageW - 215)) * dblZoom);
				fixedImageView.setPreserveRatio(true);
			} else {
				fixedImageView.setFitHeight(((dblStageH - 4)) * dblZoom);
				fixedImageView.setFitWidth(((dblStageW - 215)) * dblZoom);
				fixedImageView.setPreserveRatio(true);
			}
			gridPaneMaster.setMaxWidth(dblStageW - 210);
			gridPaneMaster.setPrefWidth(dblStageW - 210);
			gridPaneMaster.setPrefHeight(dblStageH);
			
			if (dblFixedH < dblFixedW) {
				sldRSMinSize.setMax(dblFixedH - 10);
				sldRSMaxSize.setMax(dblFixedW);
			} else {
				sldRSMinSize.setMax(dblFixedW - 10);
				sldRSMaxSize.setMax(dblFixedH);
			} // END If
			int iMinMaj = (int) (sldRSMinSize.getMax()/5);
			int iMaxMaj = (int) ((sldRSMaxSize.getMax() - sldRSMaxSize.getMin())/5);
			sldRSMinSize.setMajorTickUnit(iMinMaj);
			sldRSMaxSize.setMajorTickUnit(iMaxMaj);
			sldRSMinSize.setShowTickMarks(true);
			sldRSMaxSize.setShowTickMarks(true);
			sldRSMinSize.setShowTickLabels(true);
			sldRSMaxSize.setShowTickLabels(true);
			
			// Min Stage Width
			if (os.toUpperCase().contains("WINDOWS")) {
				primaryStage.setMinWidth(575);
				primaryStage.setMinHeight(644);
			} else {
				primaryStage.setMinWidth(550);
				primaryStage.setMinHeight(644);	
			}
		} else {
			// Equal space SBS view
			gridPaneMaster.add(originalBox, 0, 0);
			gridPaneMaster.add(fixedBox, 1, 0);
			
			// Min Stage Width
			if (os.toUpperCase().contains("WINDOWS")) {
				primaryStage.setMinWidth(325);
				primaryStage.setMinHeight(644);
			} else {
				primaryStage.setMinWidth(300);
				primaryStage.setMinHeight(644);	
			}
		} // END If
		
		// Update Left Sidebar Filename
		lblLSCurrentFilename.setText(fName);
		
		stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	}
	
	public whatFC FC() {
		String strPropx = "";
		String strFCx = "";
		String strFCretx = "";
		
		strFCx = prefs.get("CHOOSEROPT", "");
		if (strFCx.equals("Open to Default OS Folder")) {
			strFCretx = "";
		} else if (strFCx.equals("Open to User Default Folder")) {
			strFCretx = prefs.get("CHOOSER", "");
		} else if (strFCx.equals("Open to Last Folder")) {
			strFCretx = prefs.get("LASTFOLDER", "");
		}
		
		return new whatFC(strFCx, strFCretx, strPropx);
    }

    final class whatFC {
        private final String strFC;
        private final String strFCret;
        private final String strProp;

        public whatFC(String strFC, String strFCret, String strProp) {
            this.strFC = strFC;
            this.strFCret = strFCret;
            this.strProp = strProp;
        }

        public String getFC() {
            return strFC;
        }

        public String getFCret() {
            return strFCret;
        }

        public String getProp() {
            return strProp;
        }
    }
	
	public static void main(String[] args) {
		launch(args);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void keepSelectedToggle(final ObservableValue ov, final Toggle oldValue, final Toggle newValue) {		
		if (newValue == null){
			oldValue.setSelected(true);
		}
		
	}
	
	@SuppressWarnings("rawtypes")
	private static void handleMaxSizeFocusLost(
		Slider sldRSMaxSize,
		TextField txtRSMultiMaxSize,
		Slider sldRSMinSize,
		TextField txtRSMultiMinSize,
		Button btnMultiRecalc,
		ObservableValue obs,
		Boolean wasFocused,
		Boolean isNowFocused
	) {
        if (!isNowFocused) {				
        	double dS1 = sldRSMaxSize.getMax();
    		if (Double.valueOf(txtRSMultiMaxSize.getText()) > dS1) {
    			sldRSMaxSize.setValue(dS1);
    			txtRSMultiMaxSize.setText(String.valueOf((int) dS1));
        	} else {
        		sldRSMaxSize.setValue(Double.valueOf(txtRSMultiMaxSize.getText()));
        		if (sldRSMinSize.getValue() >= sldRSMaxSize.getValue()) {
        			sldRSMinSize.setValue(sldRSMaxSize.getValue() - 1);
        			txtRSMultiMinSize.setText(String.valueOf((int) sldRSMaxSize.getValue() - 1));
        		}
        	}
    		btnMultiRecalc.fire();
        }
	}
	
	@SuppressWarnings("rawtypes")
	private static void handleMinSizeFocusLost(
			Slider sldRSMinSize,
			TextField txtRSMultiMinSize,
			Slider sldRSMaxSize,
			TextField txtRSMultiMaxSize,
			Button btnMultiRecalc,
			ObservableValue obs,
			Boolean wasFocused,
			Boolean isNowFocused
		) {
        if (!isNowFocused) {
        	double dS1 = sldRSMinSize.getMax();
    		if (Double.valueOf(txtRSMultiMinSize.getText()) > dS1) {
    			sldRSMinSize.setValue(dS1);
    			txtRSMultiMinSize.setText(String.valueOf((int) dS1));
    			if (sldRSMaxSize.getValue() <= dS1) {
    				if (sldRSMaxSize.getMax() > dS1) {
    					sldRSMaxSize.setValue(dS1 + 1);
    					txtRSMultiMaxSize.setText(String.valueOf((int) dS1 + 1));
    				} else {
    					sldRSMaxSize.setValue(dS1);
    					txtRSMultiMaxSize.setText(String.valueOf((int) dS1));
    				}
    			}
    		} else {
    			sldRSMinSize.setValue(Double.valueOf(txtRSMultiMinSize.getText()));
    			if (sldRSMaxSize.getValue() <= sldRSMinSize.getValue()) {
    				sldRSMaxSize.setValue(sldRSMinSize.getValue() + 1);
    				txtRSMultiMaxSize.setText(String.valueOf((int) sldRSMinSize.getValue() + 1));
    			}
    		}
    		btnMultiRecalc.fire();
        }
	}
	
	private static void syncMaxSizeFromSlider(
			TextField txtRSMultiMaxSize,
			Slider sldRSMaxSize,
			TextField txtRSMultiMinSize,
			Slider sldRSMinSize,
			Button btnMultiRecalc,
			MouseEvent event
		) {
		txtRSMultiMaxSize.setText(String.valueOf((int) sldRSMaxSize.getValue()));
		if (Double.valueOf(txtRSMultiMinSize.getText()) >= sldRSMaxSize.getValue()) {
			double d = sldRSMaxSize.getValue();
			if (d > 0) {
				d -= 1;
			} else {
				d = 0;
			}
			txtRSMultiMinSize.setText(String.valueOf((int) d));
			sldRSMinSize.setValue(d);
		}
		btnMultiRecalc.fire();
	}
	
	private static void syncMinSizeFromSlider(
			TextField txtRSMultiMinSize,
			Slider sldRSMinSize,
			TextField txtRSMultiMaxSize,
			Slider sldRSMaxSize,
			Button btnMultiRecalc,
			MouseEvent event
		) {
		txtRSMultiMinSize.setText(String.valueOf((int) sldRSMinSize.getValue()));
		if (Double.valueOf(txtRSMultiMaxSize.getText()) <= sldRSMinSize.getValue()) {
			double d = sldRSMinSize.getValue() + 1;
			txtRSMultiMaxSize.setText(String.valueOf((int) d));
			sldRSMaxSize.setValue(d);
		}
		btnMultiRecalc.fire();
	}
	
	private static void syncToleranceFromSlider(
			TextField txtRSMultiTolerance,
			Slider sldRSTolerance,
			Button btnMultiRecalc,
			MouseEvent event
		) {
		txtRSMultiTolerance.setText(String.valueOf(sldRSTolerance.getValue()));
		btnMultiRecalc.fire();
	}
	
	@SuppressWarnings("rawtypes")
	private static void recalcOnFocusLost(
			Button btnMultiRecalc,
			ObservableValue obs,
			Boolean wasFocused,
			Boolean isNowFocused
		) {
        if (!isNowFocused) {
        	btnMultiRecalc.fire();
        }
	}
	
	@SuppressWarnings("rawtypes")
	private static void reprocessOnBlur(
			Button btnReprocess,
			ObservableValue obs,
			Boolean wasFocused,
			Boolean isNowFocused
		) {
        if (!isNowFocused) {
        	btnReprocess.fire();
        }
	}
	
	@SuppressWarnings("rawtypes")
	private static void reprocessOnBlur2(
			Button btnReprocess,
			ObservableValue obs,
			Boolean wasFocused,
			Boolean isNowFocused
		) {
        if (!isNowFocused) {
        	btnReprocess.fire();
        }
	}
	
	@SuppressWarnings("rawtypes")
	private static void reprocessOnBlur3(
			Button btnReprocess,
			ObservableValue obs,
			Boolean wasFocused,
			Boolean isNowFocused
		) {
        if (!isNowFocused) {
        	btnReprocess.fire();
        }
	}
	
	@SuppressWarnings("rawtypes")
	private static void reprocessOnBlur4(
			Button btnReprocess,
			ObservableValue obs,
			Boolean wasFocused,
			Boolean isNowFocused
		) {
        if (!isNowFocused) {
        	btnReprocess.fire();
        }
	}
	
}
