/*
 * Validates a document template record before insert or update by checking its attached template
 * file and requested output format. The template must be an existing attachment whose name ends in
 * docx or xlsx. The output format defaults to the file's own extension and may otherwise only be
 * pdf. For xlsx templates, systemName is matched against a list display, and any problem there is
 * only reported as a warning.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * DocFormTemplateSystemLogic implements logic of template form document.
 */
@SystemTableName(name = "sys_docformtemplate")
public class DocFormTemplateSystemLogic implements SystemLogicInterface
{
  /**
   * Extensions are compared in lower case, so a file named Report.XLSX passes as xlsx.
   */
  private static final List<String> SUPPORTED_FILE_EXTENSIONS = Arrays.asList("docx", "xlsx");

  public static final String DOC_FORMAT = "docFormat";
  public static final String TEMPLATE_FILE = "templateFile";
  public static final String FILE_NAME_TEMPLATE = "fileNameTemplate";
  public static final String SYSTEM_NAME = "systemName";

  @Override
  public void beforeInsert(EntityDTO entityDTO)
  {
    beforeSave(entityDTO);
  }

  @Override
  public void afterInsert(EntityDTO entityDTO)
  {

  }

  @Override
  public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO)
  {
    beforeSave(entityDTO);
  }

  @Override
  public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO)
  {

  }

  private void beforeSave(EntityDTO entityDTO)
  {
    Integer attachId = entityDTO.getAsInteger(TEMPLATE_FILE);
    if (attachId == null)
    {
      throw new ValidationException("Please provide template file");
    }
    EntityDTO attachmentMetadata = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachId);
    if (attachmentMetadata == null)
    {
      throw new ValidationException("Attachment " + attachId + " not found");
    }
    String fileDisplayName = attachmentMetadata.getAsString(FieldNameConstants.DISPLAY_NAME);
    // FilenameUtils.getExtension returns the text after the last dot, or an empty string for a
    // name without one, which then fails the check below.
    String fileExtension = CommonUtils.toLowerCase(FilenameUtils.getExtension(fileDisplayName));
    if (!SUPPORTED_FILE_EXTENSIONS.contains(fileExtension))
    {
      throw new ValidationException("Unsupported template format: " + fileExtension);
    }

    entityDTO.setIfEmpty(DOC_FORMAT, fileExtension);
    String docFormatExtension = CommonUtils.toLowerCase(entityDTO.getAsString(DOC_FORMAT));
    // For an xlsx file, an empty docFormat becomes xlsx and passes, PDF passes, and docx is
    // rejected.
    if (!fileExtension.equals(docFormatExtension))
    {
      if (!"pdf".equalsIgnoreCase(docFormatExtension))
      {
        throw new ValidationException("Unsupported output format '" + docFormatExtension + "' for file " + fileDisplayName);
      }
    }

    if ("xlsx".equalsIgnoreCase(fileExtension))
    {
      String sysName = entityDTO.getAsString(SYSTEM_NAME);
      // The display is searched by viewName in both the system workspace and the template's own
      // workspace.
      EntityDTO displayDTO = QueryUtils.select().from(EntityNameConstants.DISPLAY_ID)
          .where("viewName=:_sys_name and workspaceId in (:_ws_ids)")
          .bind("_sys_name", sysName)
          .bind("_ws_ids", Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)))
          .getRecord();
      // A missing or non-list display only adds a warning, so the template is still saved.
      if (displayDTO == null)
      {
        ContextUtils.addMessage("Display '" + sysName + "' not found", MessageType.WARNING);
      }
      else
      {
        ViewType viewType = ViewType.fromString(displayDTO.getAsString("displayType"));
        if (!ViewType.isListType(viewType))
        {
          ContextUtils.addMessage("Display '" + sysName + "' is not a LIST type", MessageType.WARNING);
        }
      }
    }

  }
}
