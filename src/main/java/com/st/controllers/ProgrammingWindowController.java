/*
 * Shows the connected device's flash sectors in a multi-select table and mirrors the user's
 * choices into public fields that other code reads. isAutoMode follows the checkbox; isSelected
 * and nbrsectorSelected are rebuilt after every selection change and every refill from
 * Programmer.GetSectors.
 */
package com.st.controllers;

import com.st.api.IProgrammer;
import com.st.api.Programmer;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Controller of the programming view: automatic mode and the device's flash sectors
 */
public class ProgrammingWindowController implements Initializable {

	@FXML
	private CheckBox autoMode;

	@FXML
	public TableView<IProgrammer.sectorInfo> internalSectors;

	@FXML
	private TableColumn<IProgrammer.sectorInfo, Integer> indexColumn;

	@FXML
	private TableColumn<IProgrammer.sectorInfo, String> addressColumn;

	@FXML
	private TableColumn<IProgrammer.sectorInfo, String> sizeColumn;

	public boolean isAutoMode = false;

	/** Whether each sector of the table is chosen, and how many are */
	public ArrayList<Boolean> isSelected = new ArrayList<Boolean>();
	public int nbrsectorSelected = 0;

	/** {@inheritDoc} */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		autoMode.selectedProperty().addListener((observable, oldValue, newValue) -> isAutoMode = newValue);

		indexColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<Integer>(cell.getValue().index));
		// %08X prints an int as unsigned hex, so an address above 0x7FFFFFFF, negative as a Java
		// int, still shows in its eight-digit hex form.
		addressColumn.setCellValueFactory(
				cell -> new ReadOnlyObjectWrapper<String>(String.format("0x%08X", cell.getValue().address)));
		// Integer division: 0x4000 = 16384 bytes shows as 16 KB, while any size under 1024 shows
		// as 0 KB.
		sizeColumn.setCellValueFactory(
				cell -> new ReadOnlyObjectWrapper<String>(cell.getValue().size / 1024 + " KB"));

		internalSectors.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		internalSectors.getSelectionModel().getSelectedIndices()
				.addListener((ListChangeListener<Integer>) change -> updateSelection());
	}

	/**
	 * Rebuilds from scratch so isSelected stays index-aligned with the rows: two rows with only
	 * row 1 chosen give [false, true] and a count of 1.
	 */
	private void updateSelection() {
		isSelected.clear();
		for (int i = 0; i < internalSectors.getItems().size(); i++)
			isSelected.add(internalSectors.getSelectionModel().isSelected(i));
		nbrsectorSelected = internalSectors.getSelectionModel().getSelectedIndices().size();
	}

	/** Fills the sector table from the connected device */
	public void fillSectorTable() {
		IProgrammer.sectorInfo[] sectors = Programmer.getInstance().GetSectors();
		internalSectors.setItems(
				sectors == null ? FXCollections.observableArrayList() : FXCollections.observableArrayList(sectors));
		// Called directly because replacing the items may fire no selection change, yet isSelected
		// must match the new row count.
		updateSelection();
	}
}
